import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the launcher's jobs through {@link FBEditor}, run in a folder under
 * target/ against an update site folder that the tests write beside it.
 */
public class FBEditorTest {
  /** Product folder of the test update site. */
  private static final Path SITE = Paths.get("../site/fbeditor").toAbsolutePath();

  /**
   * Empties the application folder and writes the update site.
   *
   * @throws IOException If a file can't be written.
   */
  @Before
  public void setUp() throws IOException {
    // The working folder is the application folder; every file in it is deleted, while a non-empty
    // subfolder stays because delete then fails silently.
    for (final File file : new File(".").listFiles()) {
      file.delete();
    }
    Files.createDirectories(SITE);
    // ../x makes the launcher's check against leaving the application folder run; x exists on the
    // site, so only that check keeps it from being fetched.
    final String[][] files = {
      {"pre.txt", "about.htm\nnotice.txt\n../x\n"}, {"post.txt", "editor.jar\n"}, {"about.htm", "<p>About</p>"},
      {"notice.txt", "Terms"}, {"editor.ini", "site"}, {"editor.jar", "jar"}, {"x", "outside"}
    };
    for (final String[] file : files) {
      Files.writeString(SITE.resolve(file[0]), file[1]);
    }
    // The site root is the parent folder; this product's files sit in its fbeditor subfolder.
    System.setProperty("fbeditor.updateSite", SITE.getParent().toUri().toString());
  }

  /**
   * Starts the launcher, answers its terms dialog once the launcher waits
   * on it, and returns the console text.
   *
   * @param answer Answer to give to the terms dialog.
   * @return Text of the console window.
   */
  private static String launch(int answer) {
    final Thread launching = Thread.currentThread();
    final Thread answerer = new Thread(() -> {
      try {
        // WaitDispatchSupport on the launching thread's stack means it is blocked in a modal
        // dialog; answering earlier would find no dialog.
        while (Arrays.stream(launching.getStackTrace()).noneMatch(
          frame -> frame.getClassName().equals("java.awt.WaitDispatchSupport"))) {
          Thread.sleep(50);
        }
      } catch(InterruptedException ex) {
        // Interrupted when the launcher returned without waiting on a dialog.
        return;
      }
      for (final Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof JDialog) {
          // This takes the option pane to be the first component of the dialog's content.
          final JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
          // Setting the value closes the dialog; invokeLater makes the change on the event thread.
          SwingUtilities.invokeLater(() -> pane.setValue(answer));
        }
      }
    });
    answerer.start();
    final FBEditor launcher = new FBEditor();
    // Ends the polling when no dialog was shown, as in missingNoticeFailsInitialization.
    answerer.interrupt();
    launcher.dispose();
    return launcher.log.getText();
  }

  /**
   * On "Yes" the listed files and the missing editor.ini are fetched and the
   * editor is launched.
   *
   * @throws IOException If a file can't be read.
   */
  @Test
  public void agreeUpdatesAndLaunches() throws IOException {
    final String log = launch(JOptionPane.YES_OPTION);
    assertTrue(log, log.endsWith("Updating editor.jar... Updated." + FBEditor.LINE_SEPARATOR
      + "Launching FBEditor..." + FBEditor.LINE_SEPARATOR));
    for (final String name : new String[] {"about.htm", "notice.txt", "editor.ini", "editor.jar"}) {
      assertEquals(Files.readString(SITE.resolve(name)), Files.readString(Paths.get(name)));
    }
  }

  /** On "No" the launch stops and editor.ini is not fetched. */
  @Test
  public void declineStops() {
    assertTrue(launch(JOptionPane.NO_OPTION).endsWith("Launch terminated." + FBEditor.LINE_SEPARATOR));
    assertFalse(new File("editor.ini").exists());
  }

  /**
   * A file as new as the site's, a name outside the application folder and
   * an existing editor.ini are left alone.
   *
   * @throws IOException If a file can't be written.
   */
  @Test
  public void updateRulesKeepLocalFiles() throws IOException {
    Files.writeString(Paths.get("about.htm"), "local");
    // An equal modification time counts as no update.
    Files.setLastModifiedTime(Paths.get("about.htm"), Files.getLastModifiedTime(SITE.resolve("about.htm")));
    Files.writeString(Paths.get("editor.ini"), "local");
    final String log = launch(JOptionPane.YES_OPTION);
    assertTrue(log, log.contains("Updating about.htm... No update required."));
    assertTrue(log, log.contains("Updating ../x... Skipped: not inside the application folder."));
    assertFalse(log, log.contains("editor.ini"));
    assertEquals("local", Files.readString(Paths.get("about.htm")));
    assertEquals("local", Files.readString(Paths.get("editor.ini")));
    assertFalse(new File("../x").exists());
  }

  /**
   * A site without the terms fails to initialize and shows no dialog.
   *
   * @throws IOException If the file can't be deleted.
   */
  @Test
  public void missingNoticeFailsInitialization() throws IOException {
    Files.delete(SITE.resolve("notice.txt"));
    assertTrue(launch(JOptionPane.NO_OPTION).endsWith("Initialization failed!" + FBEditor.LINE_SEPARATOR));
  }
}

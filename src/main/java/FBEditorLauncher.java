import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Launcher for FBEditor that ensures supporting files and the main jar file
 * are up to date.
 */
public abstract class FBEditorLauncher extends JFrame implements HyperlinkListener {
  /** Console window for information on file updates. */
  protected final JTextArea log = new JTextArea();
  
  /** Size of the console window. */
  protected static Dimension WINDOW_SIZE = new Dimension(300, 200);
  
  /** Shows product information from the local about page. */
  protected final JEditorPane about = new JEditorPane();
  
  /** Shows the terms and conditions notice. */
  protected final JTextArea notice = new JTextArea(13, 77);
  
  /** Location of web folder hosting updated files. */
  private URL updateURL = null;
  
  /** Constant version of the system's line.separator property string value. */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /** Name of the current product. */
  private final String productName;
  
  /**
   * Creates a log window, checks for file updates and, if the user accepts
   * the terms, launches the main editor.
   *
   * @param product Name of the current product.
   */
  protected FBEditorLauncher(String product) {
    super(product + " from Sample Controls Inc");
    productName = product;
    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("fb/tools/swing/images/editor.gif")));
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setLayout(new BorderLayout());
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(
      (screenSize.width - WINDOW_SIZE.width) / 2, (screenSize.height - WINDOW_SIZE.height) / 2, WINDOW_SIZE.width,
      WINDOW_SIZE.height
    );
    setAlwaysOnTop(true);
    setTransferHandler(getTransferHandler());
    // Shown before initComponents so update progress is visible. initComponents blocks on the
    // terms dialog inside this constructor.
    setVisible(true);
    initComponents(); 
  }
  
  /**
   * Compares the date/time of the local file with the file on the update
   * site. If the web version is newer, it is downloaded and put in its
   * proper place. If the download fails, this method attempts to restore
   * the previous local file from its backup.
   * 
   * @param fileName Name of the file to consider for update.
   */
  protected final void updateFile(String fileName) {
    log.append("Updating " + fileName + "... ");
    if (!isInAppFolder(fileName)) {
      log("Skipped: not inside the application folder.");
      return;
    }
    final File localFile = new File(fileName);
    final URL webFileURL;
    final URLConnection webFileConnection;
    try {
      webFileURL = new URL(getUpdateURL(), fileName);
      webFileConnection = webFileURL.openConnection();
    } catch(IOException ex) {
      log(ex.toString());
      return;
    }
    // A missing local file reports 0, so any dated web file replaces it. A web file without a
    // Last-Modified header also reports 0 and is never fetched.
    if (localFile.lastModified() >= webFileConnection.getLastModified()) {
      log("No update required.");
      return;
    }
    
    final File backupFile = new File(fileName + ".bak");
    // Any earlier backup is cleared first so the rename into it can succeed.
    backupFile.delete();
    if (localFile.exists()) {
      localFile.renameTo(backupFile);
    }
    try (final InputStream webFileStream = webFileURL.openStream()) {
      Files.copy(webFileStream, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log("Updated.");
    } catch (IOException ex) {
      log(ex.toString());
      // Removes the partial download before the backup is renamed back over it.
      localFile.delete();
      if (backupFile.exists()) {
        backupFile.renameTo(localFile);
      }
    }
  }

  /**
   * Resolves the name against the working directory and normalizes away "." and ".." parts. Names
   * outside that folder, absolute paths elsewhere, and an empty name, which resolves to the folder
   * itself, are all rejected.
   */
  private static boolean isInAppFolder(String fileName) {
    try {
      final Path base = Paths.get("").toAbsolutePath().normalize();
      final Path target = base.resolve(fileName).normalize();
      return !target.equals(base) && target.startsWith(base);
    } catch (InvalidPathException ex) {
      return false;
    }
  }

  private String getWebJarBase() {
    // The trailing slash makes the base a folder. Resolving "pre.txt" against a base ending
    // "fbeditor/" gives "fbeditor/pre.txt"; without the slash, "fbeditor" would be replaced. The
    // fbeditor.updateSite property overrides the default site.
    return System.getProperty("fbeditor.updateSite", "https://www.samplecontrols.example/") + productName.toLowerCase() + '/';
  }

  /**
   * Adds text to the log window.
   * 
   * @param message Text to add to end of log window.
   */
  protected void log(String message) {
    log.append(message);
    log.append(LINE_SEPARATOR);
  }
  
  /**
   * Opens a browser showing the activated link.
   * 
   * @param e Event describing a click on a link in the about page.
   */
  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover events are ignored; only a click opens the browser.
    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
      try {
        Desktop.getDesktop().browse(e.getURL().toURI());
      } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
        log(ex.toString());
      }
    }
  }

  /**
   * Performs initial update, sets up the Terms/Conditions dialog and handles
   * the user's response.
   */
  protected void initComponents() {
    add(log, BorderLayout.CENTER);
    // Runs before the about page and notice are read, so those files can be refreshed first.
    updateFiles("pre.txt");
    about.setEditable(false);
    about.addHyperlinkListener(this);
    notice.setEditable(false);
    notice.setFont(new Font("Monospaced", Font.PLAIN, 11));
    try {
      about.setPage(new File("about.htm").toURI().toURL());
      notice.setText(new String(Files.readAllBytes(Paths.get("notice.txt"))));
    } catch (IOException ex) {
      log(ex.toString());
      log("Initialization failed!");
      return;
    }

    final Object[] message = {
      about,
      notice,
      "I agree to the above Terms and Conditions."
    };
    
    final int answer = JOptionPane.showConfirmDialog(
      null, message, productName + " Terms and Conditions", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE
    );
    if (answer == JOptionPane.YES_OPTION) {
      // Fetched only when absent, so an existing local copy is never replaced by a newer web
      // version.
      if (!new File("editor.ini").exists()) {
        updateFile("editor.ini");
      }
      // These files are updated only after the user agrees to the terms.
      updateFiles("post.txt");
      log("Launching FBEditor...");
      // The jar is found relative to the working directory, the same folder the updates were
      // written to.
      final String[] commands = {"java", "-jar", "editor.jar", productName};
      try {
        new ProcessBuilder(commands).inheritIO().start();
      } catch (IOException ex) {
        log(ex.toString());
      }
    } else {
      log("Launch terminated.");
    }
  }

  /**
   * Reads a list of file names from the update site and calls
   * <code>updateFile()</code> on each.
   *
   * @param fileListName Name of a file that will contain a list of files to update. 
   */
  protected final void updateFiles(String fileListName) {
    try (final LineNumberReader reader = new LineNumberReader(new InputStreamReader(new URL(
      getUpdateURL(), fileListName).openStream()
    ))) {
      // Each line names one file. A failure on one file is logged and the rest still run, and a
      // blank line is skipped as outside the application folder.
      for (String toUpdate = reader.readLine(); toUpdate != null; toUpdate = reader.readLine()) {
        updateFile(toUpdate);
      }
    } catch(IOException ex) {
      log(ex.toString());
    }
  }

  /**
   * Returns the main location of the product web site.
   * 
   * @return The URL prefix of the product page on the update site.
   *         This is the root folder for all the site's supporting files.
   * 
   * @throws MalformedURLException If the constructed URL is incorrect.
   */
  private URL getUpdateURL() throws MalformedURLException {
    // Built once and reused for every file in both update lists.
    if (updateURL == null) {
      updateURL = new URL(getWebJarBase());
    }
    return updateURL;
  }
}

import javax.swing.JFrame;

/**
 * Stand-in for the editor that the launcher starts: opens a window titled
 * with the product name it is given.
 */
public class Editor {
  /**
   * Opens the editor window.
   *
   * @param args Name of the product as the first argument.
   */
  public static void main(String[] args) {
    final JFrame frame = new JFrame(args.length > 0 ? args[0] : "Editor");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(400, 300);
    frame.setVisible(true);
  }
}

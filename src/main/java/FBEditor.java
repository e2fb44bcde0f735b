/**
 * Start class of the FBEditor launcher: creates the launcher for the
 * FBEditor product, which updates its files and starts the editor.
 */
public class FBEditor extends FBEditorLauncher {
  /** Creates the launcher window for the FBEditor product. */
  FBEditor() {
    super("FBEditor");
  }

  /**
   * Starts the launcher.
   *
   * @param args Command line arguments, not used.
   */
  public static void main(String[] args) {
    // No reference is kept; constructing the launcher does all its work.
    new FBEditor();
  }
}

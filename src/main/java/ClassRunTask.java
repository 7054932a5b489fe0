/**
 * Reads the class at path into the menu's library and shows the editor's main list; a file that
 * is not a class shows its error over the panes.
 */
final class ClassRunTask implements Runnable {
    private final MainMenu menu;
    private final String path;

    ClassRunTask(MainMenu menu, String path) {
        this.menu = menu;
        this.path = path;
    }

    public final void run() {
        try {
            menu.library.load(FileStore.readFile(path));
            // A newly read class starts at the root list, with no search running.
            menu.atRoot = true;
            menu.searching = false;
            menu.mainScreen.setTitle(FileStore.fileName(path));
            menu.display.setCurrent(menu.mainScreen);
        } catch (Throwable e) {
            FileBrowserCanvas.messageBox = new TextPanel(FileStore.fileName(path) + "\n" + e.toString(), true);
            FileBrowserCanvas.state = 0;
            MT.mainCanvas.repaint();
        }
    }
}

import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Deletes the marked entries, or the selected one, of the active pane (folders with their
 * contents) on its own thread; key 0 (state 2) stops before the next entry.
 */
final class DeleteTask implements Runnable {

    DeleteTask() {
        new Thread(this).start();
    }

    public final void run() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        String[] names = pane.chosenNames();
        ZipArchive.begin(AppConfig.strings[43]);
        // path always names the entry being deleted, so an error message shows where it stopped.
        String path = "";
        try {
            // confirmed is checked before each chosen name; setting it stops the run between
            // entries.
            for (int i = 0; i < names.length && !FileBrowserCanvas.confirmed; ++i) {
                delete(path = pane.directory + names[i]);
            }
            ZipArchive.end(null);
        } catch (Exception e) {
            ZipArchive.end(path + "\n" + e.toString());
        }
    }

    private static void delete(String path) throws Exception {
        FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[43] + "\n" + path + "\n" + AppConfig.strings[68]);
        MT.mainCanvas.repaint();
        FileConnection fc = FileStore.openConnection(path);
        if (path.endsWith("/")) {
            // A folder's contents go first, because JSR-75 refuses to delete a non-empty
            // directory. Hidden entries are listed too, and folder names end in "/", so the
            // recursion recognises them.
            for (Enumeration list = fc.list("*", true); list.hasMoreElements() && !FileBrowserCanvas.confirmed; ) {
                delete(path + list.nextElement());
            }
        }
        // After a stop, a partly emptied folder is left in place.
        if (!FileBrowserCanvas.confirmed) {
            fc.delete();
        }
        fc.close();
    }
}

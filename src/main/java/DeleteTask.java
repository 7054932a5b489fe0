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
        FileBrowserCanvas.confirmed = false;
        FileBrowserCanvas.dialog = null;
        FileBrowserCanvas.messageBox = null;
        FileBrowserCanvas.state = 2;
        String path = "";
        try {
            for (int i = 0; i < names.length && !FileBrowserCanvas.confirmed; ++i) {
                delete(path = pane.directory + names[i]);
            }
            FileBrowserCanvas.messageBox = null;
        } catch (Exception e) {
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[38] + "\n" + path + "\n" + e.toString(), true);
        }
        pane.select(2);
        FileBrowserCanvas.leftPane.reload();
        FileBrowserCanvas.rightPane.reload();
        FileBrowserCanvas.state = 0;
        FileBrowserCanvas.needsRepaint = true;
        MT.mainCanvas.repaint();
    }

    private static void delete(String path) throws Exception {
        FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[43] + "\n" + path + "\n" + AppConfig.strings[68]);
        MT.mainCanvas.repaint();
        FileConnection fc = FileStore.openConnection(path);
        if (path.endsWith("/")) {
            for (Enumeration list = fc.list("*", true); list.hasMoreElements() && !FileBrowserCanvas.confirmed; ) {
                delete(path + list.nextElement());
            }
        }
        if (!FileBrowserCanvas.confirmed) {
            fc.delete();
        }
        fc.close();
    }
}

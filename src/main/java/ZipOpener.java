/**
 * Unpacks the whole archive selected in the active pane into the other pane's folder.
 */
final class ZipOpener implements Runnable {
    ZipOpener() {
        // The job runs on its own thread, and begin and end drive the progress box on the canvas.
        new Thread(this).start();
    }

    public final void run() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        try {
            ZipArchive.begin(AppConfig.strings[3]);
            FileStore zip = new FileStore(false);
            zip.open(pane.directory + pane.getSelectedName());
            DeleteConfirm.extract(zip, zip.index.entries, 0, FileBrowserCanvas.getInactivePane().directory);
            ZipArchive.end(null);
        } catch (Exception e) {
            // Any failure, cancelling too, still ends the job and restores the panes.
            ZipArchive.end(e.toString());
        }
    }
}

/**
 * Reads both panes again on its own thread, with the listing caches emptied.
 */
final class RefreshTask implements Runnable {
    private final FileBrowserCanvas canvas;

    RefreshTask(FileBrowserCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Fresh 200-slot caches, so both reloads read the panes again.
        BrowseState.textCache = new String[200][];
        BrowseState.keyCache = new String[200];
        FileBrowserCanvas.leftPane.reload();
        FileBrowserCanvas.rightPane.reload();
        // Set before repaint() so the paint that follows sees it.
        FileBrowserCanvas.needsRepaint = true;
        canvas.repaint();
    }
}

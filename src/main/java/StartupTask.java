/**
 * Finishes the start on its own thread: repaints the canvas once it is shown, and shows the about
 * box on the first run.
 */
final class StartupTask implements Runnable {
    private final FileBrowserCanvas canvas;

    StartupTask(FileBrowserCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Waits at most 100 x 50 ms, about five seconds, for the canvas to show, and repaints
        // either way.
        for (int i = 0; i < 100 && !canvas.isShown(); ++i) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        canvas.repaint();
        if (AppConfig.needsInit) {
            AppConfig.showAbout();
        }
    }
}

/*
 * Shows a full-screen menu built from the items it is given, with colours taken from
 * AppConfig.palette and the theme gradient behind the selected row. Commands 5 and 6 are handled
 * here, and every other id is passed to MT.mainCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends MenuScreen implements Runnable {

    public LoadingScreen(MenuItem[] items) {
        super(AppConfig.screenWidth, AppConfig.screenHeight);
        this.items = items;
    }

    protected final void setBusy(boolean flag) {
        FileBrowserCanvas.needsRepaint = flag;
    }

    protected final void handleCommand(int commandId) {
        // Id 5 opens the help text in an EditorCanvas, and id 6 shows the about screen.
        if (commandId == 5) {
            MT.display.setCurrent(new EditorCanvas(AppConfig.readHelpText()));
        } else if (commandId == 6) {
            AppConfig.showAbout();
        } else {
            MT.mainCanvas.handleMenuCommand(commandId);
        }
        System.gc();
    }

    protected final void drawSelection(Graphics g, int index, int y, int width, int height) {
        GradientUtil.drawThemeGradient(g, 0, y - 1, width + 0, y + height - 1);
    }

    /**
     * When the menu closes, skipNextKey stays set until the thread started here wakes about 300 ms
     * later and clears it in run.
     */
    protected final void clearSlots() {
        FileBrowserCanvas.menuOpen = false;
        FileBrowserCanvas.skipNextKey = true;
        new Thread(this).start();
    }

    public final void draw(Graphics g, int x, int y) {
        setColors(AppConfig.palette[11], AppConfig.palette[12], AppConfig.palette[10]);
        drawItems(g, x, y);
    }

    public final void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
        }
        FileBrowserCanvas.skipNextKey = false;
    }
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Writes the class to path. Saved from the editor's lists it returns to the main list; saved from
 * the exit question it returns to the panes.
 */
final class FetchTask implements Runnable {
    private final MainMenu menu;
    private final String path;

    FetchTask(MainMenu menu, String path) {
        this.menu = menu;
        this.path = path;
    }

    public final void run() {
        // The return screen is chosen from what is showing before the alert replaces it.
        Displayable shown = menu.display.getCurrent();
        // The cast gives both branches of the conditional one type, which the older language level
        // requires.
        Displayable next = shown == menu.mainScreen || shown == menu.listScreen ? (Displayable) menu.mainScreen : MT.mainCanvas;
        try {
            FileStore.writeFile(path, menu.library.toBytes());
            menu.display.setCurrent(new Alert(null, AppConfig.strings[141], null, AlertType.INFO), next);
        } catch (Exception e) {
            menu.atRoot = false;
            // After a failure the main list is always shown, wherever the save started.
            menu.display.setCurrent(new Alert(null, AppConfig.strings[142] + "\n" + e, null, AlertType.ERROR), menu.mainScreen);
        }
    }
}

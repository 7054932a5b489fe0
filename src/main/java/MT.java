/*
 * Runs the startup once per MIDlet instance and keeps the display, main canvas, skin loader and
 * editor menu in static fields that the rest of the program reads. quit saves the settings before
 * ending the MIDlet; exit ends it without saving.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the strings, builds the skin loader, the main canvas and the class editor,
 * and shows the debug log when any of that fails.
 */
public final class MT extends MIDlet {
    static Display display;
    static FileBrowserCanvas mainCanvas;
    static SkinLoader loader;
    static MainMenu menu;
    private static MT midlet;
    private boolean started = false;

    protected void startApp() {
        // The MIDP platform calls startApp again after a pause, so this flag keeps the whole setup
        // from running a second time.
        if (started) {
            return;
        }
        started = true;
        midlet = this;
        display = Display.getDisplay(this);
        start();
    }

    static void start() {
        try {
            DebugLog.logEvent(0);
            loader = new SkinLoader();
            // Carriage returns are stripped so a CRLF file splits cleanly on newlines, and each
            // line's position becomes its string number.
            AppConfig.strings = new LineList(StringUtil.replaceAllText("\r", "", new String(loader.readResource("/res/strings.txt"), "UTF-8")), "\n").toArray();
            DebugLog.logEvent(1);
            mainCanvas = new FileBrowserCanvas();
            DebugLog.logEvent(2);
            new MainMenu();
            display.setCurrent(mainCanvas);
            DebugLog.logEvent(3);
        } catch (Throwable e) {
            DebugLog.log.append(e.toString()).append("\n");
            DebugLog.showLog();
        }
    }

    static void quit() {
        AppConfig.saveSettings();
        midlet.notifyDestroyed();
    }

    static void exit() {
        midlet.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

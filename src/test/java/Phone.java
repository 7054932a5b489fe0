import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.tools.ToolProvider;

/**
 * Starts the real MIDlet in MicroEmulator, headless, in this JVM, with the phone's memory in a
 * fresh folder; presses keys on its canvases as a user would.
 */
public final class Phone {
    /**
     * A fresh temp folder per start. The emulator keeps the phone's files under
     * .microemulator/filesystem inside it.
     */
    static File home;

    static void start() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        // The drives c and e are the phone's file system roots.
        root("c").mkdirs();
        root("e").mkdirs();
        // Both are set before the emulator starts, so it runs without a window and keeps its files
        // under home.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath());
        // The system class loader puts the MIDlet's classes in the tests' loader, so the tests can
        // read MT's static fields directly.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "MT"});
        // Startup is done once the main canvas is on screen.
        waitFor(() -> MT.display != null && MT.display.getCurrent() == MT.mainCanvas);
        // The first run's about box comes once the canvas is shown; the tests' keys come after it.
        waitFor(() -> FileBrowserCanvas.state == 10);
    }

    static File root(String name) {
        return new File(home, ".microemulator/filesystem/" + name);
    }

    /**
     * Paths start with '/'. Parent folders are made, so any path can be written to at once.
     */
    static File file(String path) throws Exception {
        File f = new File(home, ".microemulator/filesystem" + path);
        f.getParentFile().mkdirs();
        return f;
    }

    static File write(String path, String text) throws Exception {
        File f = file(path);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** A short press: the key goes down and comes up as a finger would. */
    static void press(BaseCanvas canvas, int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // The short pauses let the canvas handle each event; the key is let go well before a
            // hold would count.
            Thread.sleep(30);
            canvas.keyReleased(key);
            Thread.sleep(30);
        }
    }

    /** A held key: down past the long-press delay, then up. */
    static void hold(BaseCanvas canvas, int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        // The pause after letting go gives the long-press action time to finish.
        Thread.sleep(50);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Every wait gives up after 10 seconds with an assertion error, not a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The rows a TextPanel or MessageDialog shows, joined with join (wrapped rows join up with ""). */
    static String shown(Object box, String join) throws Exception {
        java.lang.reflect.Field f = box.getClass().getDeclaredField("lines");
        f.setAccessible(true);
        return String.join(join, (String[]) f.get(box));
    }

    /** Runs the command of that priority (0 is OK) on the form shown, as its soft key would. */
    static void command(int priority) throws Exception {
        waitFor(() -> MT.display.getCurrent() instanceof Form);
        Displayable form = MT.display.getCurrent();
        // MIDP has no public getter for a displayable's listener, so reflection is used.
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(form)).commandAction(new Command("", Command.OK, priority), form);
        waitFor(() -> MT.display.getCurrent() != form);
    }

    /** Compiles one public class here, for the phone's Java, and returns its class file. */
    static byte[] compile(String name, String source) throws Exception {
        File dir = Files.createTempDirectory("src").toFile();
        File src = new File(dir, name + ".java");
        Files.write(src.toPath(), source.getBytes());
        // --release 8 makes a class file the phone's Java can load.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), src.getPath()) != 0) {
            throw new AssertionError("does not compile: " + name);
        }
        return Files.readAllBytes(new File(dir, name + ".class").toPath());
    }

    // Raw key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, CALL = -10, STAR = '*', POUND = '#';

    static int digit(int n) {
        // A digit key's code is its character, e.g. 5 gives '5'.
        return '0' + n;
    }
}

/*
 * Checks key 3, which writes .class files again into a prev/ subfolder, by comparing the output
 * with the bytes javac produced and then loading and running it. Sample gives the rewrite long,
 * double and String constants, two interfaces and an exception handler. The tests cover one
 * selected file, a marked set that also holds a text file, a long job stopped with key 0, and a
 * bad file that stops the job with an error box.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key 3 writes .class files anew into prev/. */
public class ClassFileTest {
    static byte[] sample;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.press(MT.mainCanvas, '5', '5');
        AppConfig.sortOrder = 1;
        // go("12") computes 12 * 3000000000 = 36000000000 and 3.25 * 2 = 6.5, giving the string
        // checked later.
        sample = Phone.compile("Sample", "public class Sample implements Runnable, Comparable {\n"
                + " long big = 9876543210L; double half = 2.5; static String name = \"s\";\n"
                + " public void run() {}\n public int compareTo(Object o) { return 1; }\n"
                + " public static String go(String s) {\n"
                + "  try { return Long.parseLong(s) * 3000000000L + \":\" + 3.25 * s.length(); }\n"
                + "  catch (NumberFormatException e) { return \"bad\"; } } }\n");
    }

    static BrowseState open(String dir) {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        pane.directory = dir;
        pane.select(2);
        pane.reload();
        return pane;
    }

    static void put(String path, byte[] bytes) throws Exception {
        Files.write(Phone.file(path).toPath(), bytes);
    }

    static Class<?> load(byte[] bytes) {
        // A new loader for every call lets Sample be defined more than once in a run.
        return new ClassLoader() {
            Class<?> define() {
                return defineClass("Sample", bytes, 0, bytes.length);
            }
        }.define();
    }

    static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void classWrittenIntoPrevLoads() throws Exception {
        put("/e/one/Sample.class", sample);
        BrowseState pane = open("/e/one/");
        pane.selectByName("Sample.class");
        Phone.press(MT.mainCanvas, '3');
        Phone.waitFor(() -> pane.directory.equals("/e/one/prev/"));
        assertEquals("Sample.class", pane.entries[1]);
        byte[] out = Files.readAllBytes(Phone.file("/e/one/prev/Sample.class").toPath());
        // The file must come out byte for byte as javac wrote it.
        assertArrayEquals(sample, out);
        Class<?> c = load(out);
        assertEquals("36000000000:6.5", c.getMethod("go", String.class).invoke(null, "12"));
        assertEquals("bad", c.getMethod("go", String.class).invoke(null, "x"));
        assertEquals(2, c.getInterfaces().length);
    }

    @Test
    public void markedClassesOnlyAndZeroStops() throws Exception {
        put("/e/many/a.class", sample);
        put("/e/many/b.class", sample);
        Phone.write("/e/many/c.txt", "text");
        BrowseState pane = open("/e/many/");
        Phone.press(MT.mainCanvas, '*', '3');
        Phone.waitFor(() -> pane.directory.equals("/e/many/prev/"));
        assertEquals(3, pane.entries.length);
        // Only the two class files reach prev/; the marked c.txt is skipped.
        assertArrayEquals(new String[] {"a.class", "b.class"}, sorted(Phone.file("/e/many/prev/x").getParentFile().list()));

        // Three hundred files keep the job running long enough for key 0 to arrive before it
        // finishes.
        for (int i = 0; i < 300; i++) {
            put("/e/stop/f" + (1000 + i) + ".class", sample);
        }
        BrowseState stop = open("/e/stop/");
        Phone.press(MT.mainCanvas, '*', '3');
        // State 2 is the progress box; key 0 sets the flag that the job checks before each file,
        // so it stops partway.
        Phone.waitFor(() -> FileBrowserCanvas.state == 2);
        Phone.press(MT.mainCanvas, '0');
        Phone.waitFor(() -> stop.directory.equals("/e/stop/prev/"));
        // The parent of a path inside prev/ is prev/ itself, which makes its listing easy to get.
        int written = Phone.file("/e/stop/prev/x").getParentFile().list().length;
        assertTrue(written + " written", written > 0 && written < 300);
    }

    @Test
    public void notAClassNamesItsError() throws Exception {
        put("/e/bad/a.class", sample);
        Phone.write("/e/bad/b.class", "not a class");
        put("/e/bad/c.class", sample);
        BrowseState pane = open("/e/bad/");
        Phone.press(MT.mainCanvas, '*', '3');
        // The progress box comes first; the error box replaces it.
        Phone.waitFor(() -> FileBrowserCanvas.messageBox != null && Phone.shown(FileBrowserCanvas.messageBox, "").contains("not a class file"));
        assertTrue(Phone.shown(FileBrowserCanvas.messageBox, "").contains("b.class"));
        assertEquals(0, FileBrowserCanvas.state);
        assertEquals("/e/bad/", pane.directory);
        // The job stops at b.class, so a.class is written and c.class is not.
        assertArrayEquals(new String[] {"a.class"}, Phone.file("/e/bad/prev/x").getParentFile().list());
        // Key 5 closes the error box.
        Phone.press(MT.mainCanvas, '5');
        assertNull(FileBrowserCanvas.messageBox);
    }
}

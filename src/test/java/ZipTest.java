/*
 * Checks the browser's ZIP support end to end through the MIDlet's keys. It covers browsing into
 * archives with both engines, the error box for a file that is no archive, and entry info. It also
 * covers extracting, copying, adding, pasting and deleting entries, unpacking and packing, and
 * opening entries in the editor and the image viewer. Archives are written by zip with
 * java.util.zip, and the browser's results are read back with ZipInputStream, ZipFile and a raw
 * scan of the central headers, so every write is judged by an independent reader. The helpers show
 * and open put a pane in a folder or an archive and make it the active one; mark adds marks by
 * name. Waits on idle cover jobs that finish after the confirming key.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.zip.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** ZIP archives, through the real MIDlet, on ZIP files made with java.util.zip. */
public class ZipTest {
    /**
     * Shared by all tests; the two panes stay fixed while their folders and open archives change.
     */
    static FileBrowserCanvas canvas;
    static BrowseState left, right;
    /**
     * A 4 by 3 PNG, type 1 being TYPE_INT_RGB; the viewer test checks its width of 4, and the
     * byte-exact tests compare it through ISO-8859-1.
     */
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = MT.mainCanvas;
        // Closes the first-run about box and the note after it.
        Phone.press(canvas, Phone.FIRE, Phone.FIRE);
        left = FileBrowserCanvas.leftPane;
        right = FileBrowserCanvas.rightPane;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, 1), "png", b);
        png = b.toByteArray();
        // The reference archive; tests that change an archive build their own under another
        // folder, so /e/a/t.zip keeps all six entries.
        zip("/e/a/t.zip");
        // Text with no ZIP structure, for the error test.
        Phone.write("/e/a/bad.zip", "not a zip");
        Phone.write("/e/src/x.txt", "xx");
        Phone.write("/e/src/d/z.txt", "zz");
    }

    // Deflated and stored (1, 2) entries, a folder entry and a folder without one.
    static void zip(String path) throws Exception {
        // Six entries: sub/ is a folder entry, while sub/deep/ has none and must be inferred from
        // sub/deep/c.txt.
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Phone.file(path)));
        String[] names = {"readme.txt", "sub/", "sub/b.bin", "sub/deep/c.txt", "empty.txt", "pic.png"};
        byte[][] data = {"hello hello hello".getBytes(), {}, "stored bytes".getBytes(), "deep text".getBytes(), {}, png};
        for (int i = 0; i < names.length; ++i) {
            ZipEntry e = new ZipEntry(names[i]);
            // For a STORED entry ZipOutputStream needs the CRC and size before putNextEntry, since
            // it writes them into the local header; here the empty sub/ and sub/b.bin are stored
            // and the rest deflated.
            if (i == 1 || i == 2) {
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                e.setMethod(ZipEntry.STORED);
                e.setCrc(crc.getValue());
                e.setSize(data[i].length);
            }
            z.putNextEntry(e);
            z.write(data[i]);
        }
        z.close();
    }

    // Read through the local headers, CRC checked.
    static Map<String, String> unzip(String path) throws Exception {
        // Maps each entry name to its content; ZipInputStream throws on a CRC mismatch, so an
        // archive written back with wrong checksums fails here.
        Map<String, String> m = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(Phone.file(path)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                m.put(e.getName(), all(in));
            }
        }
        return m;
    }

    static String all(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end and, with a 4096 byte buffer, never 0, so > 0 ends the loop
        // only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            b.write(buffer, 0, n);
        }
        // ISO-8859-1 gives one char per byte, so binary data such as the PNG compares exactly and
        // header bytes can be read with charAt.
        return b.toString("ISO-8859-1");
    }

    static String text(String path) throws Exception {
        return all(new FileInputStream(Phone.file(path)));
    }

    static List<String> names(BrowseState p) {
        return Arrays.asList(p.entries);
    }

    static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * No dialog or message box open, which is how the background jobs awaited below are seen to
     * have ended.
     */
    static boolean idle() {
        return FileBrowserCanvas.dialog == null && FileBrowserCanvas.messageBox == null;
    }

    /**
     * Puts pane p in a plain folder: the folder is created, p made active so keys reach it, and
     * any open archive dropped before the reload.
     */
    static void show(BrowseState p, String dir) throws Exception {
        Phone.file(dir).mkdirs();
        FileBrowserCanvas.leftPaneActive = p == left;
        p.archive = null;
        p.directory = dir;
        p.reload();
    }

    /**
     * FIRE on the ZIP opens it as a folder; the inside folder, if given, is entered with a second
     * FIRE.
     */
    static void open(BrowseState p, String dir, String zip, String inside) throws Exception {
        show(p, dir);
        p.selectByName(zip);
        Phone.press(canvas, Phone.FIRE);
        assertNotNull(p.archive);
        if (inside != null) {
            p.selectByName(inside);
            Phone.press(canvas, Phone.FIRE);
        }
    }

    /**
     * 0 marks the selected entry, one name at a time.
     */
    static void mark(BrowseState p, String... names) throws Exception {
        for (String n : names) {
            p.selectByName(n);
            Phone.press(canvas, '0');
        }
    }

    @Test
    public void opensFoldersInsideAndLeavesByDots() throws Exception {
        open(left, "/e/a/", "t.zip", null);
        // The root shows sub/ but neither deep/ nor the files below sub/.
        assertEquals(set("...", "readme.txt", "sub/", "empty.txt", "pic.png"), set(left.entries));
        left.selectByName("sub/");
        Phone.press(canvas, Phone.FIRE);
        // archivePath is the folder inside the archive with a trailing slash, empty at its root.
        assertEquals("sub/", left.archivePath);
        assertEquals(set("...", "b.bin", "deep/"), set(left.entries));
        // The cursor is on ... after entering, so FIRE goes up and reselects sub/.
        Phone.press(canvas, Phone.FIRE);
        assertEquals("", left.archivePath);
        assertEquals("sub/", left.getSelectedName());
        left.selectByName("...");
        Phone.press(canvas, Phone.FIRE);
        // ... at the archive root leaves the archive, back in the folder with the ZIP selected.
        assertNull(left.archive);
        assertEquals("/e/a/", left.directory);
        assertEquals("t.zip", left.getSelectedName());
    }

    @Test
    public void theZipMeEngineWalksTheLocalHeaders() throws Exception {
        // 333 switches to the other engine, seen as archiveEngine 1, which still lists deep/ under
        // sub/ from the local headers alone; 331 switches back.
        canvas.handleMenuCommand(333);
        open(left, "/e/a/", "t.zip", "sub/");
        assertEquals(1, left.archiveEngine);
        assertTrue(names(left).contains("deep/"));
        canvas.handleMenuCommand(331);
    }

    @Test
    public void notAZipShowsBothEnginesErrorsAndKeepsThePane() throws Exception {
        show(left, "/e/a/");
        left.selectByName("bad.zip");
        Phone.press(canvas, Phone.FIRE);
        String box = Phone.shown(FileBrowserCanvas.messageBox, "");
        // The box joins the failures of both engines, naming the central directory and the missing
        // local header.
        assertTrue(box, box.contains("chen") && box.contains("central") && box.contains("no local header"));
        assertNull(left.archive);
        // The pane stays in the folder on bad.zip, and FIRE dismisses the box.
        assertEquals("bad.zip", left.getSelectedName());
        Phone.press(canvas, Phone.FIRE);
        assertTrue(idle());
    }

    @Test
    public void infoShowsSizeAndPackedSize() throws Exception {
        canvas.handleMenuCommand(333);
        open(left, "/e/a/", "t.zip", null);
        left.selectByName("readme.txt");
        Phone.press(canvas, '2');
        // Info shows 17B, the length of hello hello hello, and ends with the packed size as
        // java.util.zip reports it.
        long packed = new ZipFile(Phone.file("/e/a/t.zip")).getEntry("readme.txt").getCompressedSize();
        String info = Phone.shown(FileBrowserCanvas.dialog, "\n");
        assertTrue(info, info.contains("\n17B\n") && info.endsWith("\n" + packed + "B"));
        Phone.press(canvas, Phone.FIRE);
        canvas.handleMenuCommand(331);
    }

    @Test
    public void extractsMarkedEntriesToTheOtherPane() throws Exception {
        show(right, "/e/out/");
        open(left, "/e/a/", "t.zip", null);
        mark(left, "readme.txt", "sub/");
        // 5 asks to copy the marked entries, state 7; FIRE confirms and the extract runs until the
        // boxes close and the other pane lists sub/.
        Phone.press(canvas, '5');
        assertEquals(7, FileBrowserCanvas.state);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> idle() && names(right).contains("sub/"));
        assertEquals("hello hello hello", text("/e/out/readme.txt"));
        assertEquals("stored bytes", text("/e/out/sub/b.bin"));
        // Marking sub/ extracts everything below it, including deep/, which had no entry; the
        // unmarked pic.png stays out.
        assertEquals("deep text", text("/e/out/sub/deep/c.txt"));
        assertFalse(Phone.file("/e/out/pic.png").exists());
    }

    @Test
    public void copiesIntoAnArchiveOpenInTheOtherPane() throws Exception {
        zip("/e/c/u.zip");
        // The target is sub/ inside another archive, so the copy lands at sub/readme.txt.
        open(right, "/e/c/", "u.zip", "sub/");
        open(left, "/e/a/", "t.zip", null);
        left.selectByName("readme.txt");
        Phone.press(canvas, '5', Phone.FIRE);
        Phone.waitFor(() -> idle() && names(right).contains("readme.txt"));
        Map<String, String> u = unzip("/e/c/u.zip");
        assertEquals("hello hello hello", u.get("sub/readme.txt"));
        assertEquals("deep text", u.get("sub/deep/c.txt"));
        // Six original entries plus the added one: the rewrite lost none.
        assertEquals(7, u.size());
    }

    @Test
    public void deletesFromTheArchiveAfterTheQuestion() throws Exception {
        zip("/e/d/v.zip");
        open(left, "/e/d/", "v.zip", null);
        left.selectByName("sub/");
        // 8 asks to delete, state 8; deleting sub/ removes it along with sub/b.bin and
        // sub/deep/c.txt.
        Phone.press(canvas, '8');
        assertEquals(8, FileBrowserCanvas.state);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> idle() && !names(left).contains("sub/"));
        Map<String, String> v = unzip("/e/d/v.zip");
        assertEquals(set("readme.txt", "empty.txt", "pic.png"), v.keySet());
        // pic.png comes through the rewrite byte for byte, and no v.zip.tmp is left beside the
        // archive.
        assertEquals(new String(png, "ISO-8859-1"), v.get("pic.png"));
        assertFalse(Phone.file("/e/d/v.zip.tmp").exists());
    }

    @Test
    public void addsMarkedFilesOfAFolderToTheArchiveInTheOtherPane() throws Exception {
        zip("/e/f/w.zip");
        open(right, "/e/f/", "w.zip", "sub/");
        show(left, "/e/src/");
        mark(left, "x.txt", "d/");
        // From a plain folder into an open archive the question is state 5; the files go under
        // sub/, d/ with its contents.
        Phone.press(canvas, '5');
        assertEquals(5, FileBrowserCanvas.state);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> idle() && names(right).contains("d/"));
        Map<String, String> w = unzip("/e/f/w.zip");
        assertEquals("xx", w.get("sub/x.txt"));
        assertEquals("zz", w.get("sub/d/z.txt"));
    }

    @Test
    public void pastesTheOtherPanesMarkedFilesFromInsideTheArchive() throws Exception {
        zip("/e/g/p.zip");
        show(right, "/e/src/");
        mark(right, "x.txt");
        open(left, "/e/g/", "p.zip", null);
        // Holding 6 inside the archive pastes the other pane's marked files once command 0
        // confirms; x.txt lands at the archive root.
        Phone.hold(canvas, '6', 700);
        Phone.command(0);
        Phone.waitFor(() -> idle() && names(left).contains("x.txt"));
        assertEquals("xx", unzip("/e/g/p.zip").get("x.txt"));
    }

    @Test
    public void unpacksAWholeArchiveWithThree() throws Exception {
        show(right, "/e/un/");
        show(left, "/e/a/");
        left.selectByName("t.zip");
        // 3 on a ZIP unpacks all of it into the other pane's folder, creating deep/ and writing
        // empty.txt with zero bytes.
        Phone.press(canvas, '3');
        Phone.waitFor(() -> idle() && names(right).contains("pic.png"));
        assertEquals("deep text", text("/e/un/sub/deep/c.txt"));
        assertEquals("", text("/e/un/empty.txt"));
        assertEquals(new String(png, "ISO-8859-1"), text("/e/un/pic.png"));
    }

    @Test
    public void packsMarkedFilesIntoANewZipOtherToolsRead() throws Exception {
        show(right, "/e/packs/");
        show(left, "/e/src/");
        mark(left, "x.txt", "d/");
        // 22 runs twice with the first prompt answered by command 1, so the second reaches the
        // name form, where p.zip is entered and command 0 confirms.
        canvas.handleMenuCommand(22);
        Phone.command(1);
        canvas.handleMenuCommand(22);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof Form);
        ((TextField) ((Form) MT.display.getCurrent()).get(0)).setString("p.zip");
        Phone.command(0);
        Phone.waitFor(() -> idle() && names(right).contains("p.zip"));
        // The folder d/ gets an entry of its own, and d/z.txt also reads back through ZipFile's
        // central directory.
        assertEquals(set("x.txt", "d/", "d/z.txt"), unzip("/e/packs/p.zip").keySet());
        try (ZipFile z = new ZipFile(Phone.file("/e/packs/p.zip"))) {
            assertEquals("zz", all(z.getInputStream(z.getEntry("d/z.txt"))));
        }
        // Each central header: made by Unix (3), with a mode, so that unzip keeps UTF-8 names and modes.
        String raw = text("/e/packs/p.zip");
        // Each PK\1\2 starts a central header; the scan resumes four chars on.
        for (int at = raw.indexOf("PK\1\2"); at >= 0; at = raw.indexOf("PK\1\2", at + 4)) {
            // Bytes 40 and 41 are the high half of the little-endian external attributes, where
            // Unix keeps the mode; byte 5 is the host system of version made by.
            int mode = raw.charAt(at + 41) << 8 | raw.charAt(at + 40);
            assertEquals(3, raw.charAt(at + 5));
            // 0100644 is a plain file with rw-r--r--, 040755 a folder with rwxr-xr-x.
            assertTrue(mode == 0100644 || mode == 040755);
        }
    }

    @Test
    public void textAndImageOpenFromInsideAnArchive() throws Exception {
        zip("/e/ed/t.zip");
        open(left, "/e/ed/", "t.zip", null);
        left.selectByName("readme.txt");
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof EditorCanvas);
        EditorCanvas ed = (EditorCanvas) MT.display.getCurrent();
        assertEquals("hello hello hello", ed.editor.getText());
        // Digits mode, a 7, then save: the entry is written back and the others kept.
        Phone.press(ed, '#', '#', '7');
        ed.app.perform(0);
        assertEquals("7hello hello hello", unzip("/e/ed/t.zip").get("readme.txt"));
        assertEquals("deep text", unzip("/e/ed/t.zip").get("sub/deep/c.txt"));
        // The archive stays open in the pane after the save; perform(3) then leaves the editor.
        assertNotNull(left.archive);
        ed.app.perform(3);
        open(left, "/e/a/", "t.zip", null);
        left.selectByName("pic.png");
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof ImageViewer);
        // The width is private, so reflection reads it; 4 is the width of the PNG built in start.
        java.lang.reflect.Field w = ImageViewer.class.getDeclaredField("imageWidth");
        w.setAccessible(true);
        assertEquals(4, w.getInt(MT.display.getCurrent()));
        // Back to the canvas for any test that follows.
        MT.display.setCurrent(canvas);
    }
}

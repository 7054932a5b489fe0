/*
 * Drives the file browser's copy, move, delete, create, rename and bookmark jobs by sending key
 * presses and menu commands to the running main canvas. Each test then checks the result twice: on
 * the host disk under the emulator's filesystem folder, and in FileBrowserCanvas's static pane
 * state. All tests in the class share one started MIDlet and those static fields, so each test
 * first resets them through panes(). Tests wait with idle() or asked() rather than assuming a job
 * has finished when the key call returns. Each test works in its own folder under /e/, so
 * leftovers from one test cannot change another's listings.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** File operations: each job through the real MIDlet's keys, menus and forms. */
public class FileOpsTest {
    /**
     * Taken once in start(); keys are sent to it, while panes, dialogs and state are read through
     * FileBrowserCanvas's static fields.
     */
    static FileBrowserCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the MIDlet once for the whole class, so files and settings written by one test
        // remain for the next.
        Phone.start();
        c = MT.mainCanvas;
    }

    // Left pane (active) at left, right pane at right, nothing shown over them.
    static void panes(String left, String right) throws Exception {
        // Drops any dialog or message box and returns to state 0, so a leftover from an earlier
        // test cannot take the next key.
        FileBrowserCanvas.dialog = null;
        FileBrowserCanvas.messageBox = null;
        FileBrowserCanvas.state = 0;
        // select() always works on the left pane, so the left pane must be the active one for keys
        // to act on the selected entry.
        FileBrowserCanvas.leftPaneActive = true;
        FileBrowserCanvas.leftPane.directory = left;
        // Reloading after each directory change makes the entries match the files the test has
        // just written.
        FileBrowserCanvas.leftPane.reload();
        FileBrowserCanvas.rightPane.directory = right;
        FileBrowserCanvas.rightPane.reload();
    }

    static void select(String name) {
        // Folder names carry a trailing slash, as in select("d/").
        FileBrowserCanvas.leftPane.selectByName(name);
    }

    static String read(String path) throws Exception {
        // Reads the host copy of a phone path, so assertions see what actually landed on disk.
        return new String(Files.readAllBytes(Phone.file(path).toPath()), "UTF-8");
    }

    static void idle() throws Exception {
        // Idle means no job is running and nothing is shown over the panes; waitFor gives up with
        // an AssertionError after ten seconds.
        Phone.waitFor(() -> FileBrowserCanvas.state == 0 && FileBrowserCanvas.messageBox == null && FileBrowserCanvas.dialog == null);
    }

    static void asked() throws Exception {
        // State 4 with TransferTask.choice still 0 is taken as a job that is waiting for an answer
        // to its question.
        Phone.waitFor(() -> FileBrowserCanvas.state == 4 && TransferTask.choice == 0);
    }

    static Displayable shown(Class<?> type) throws Exception {
        Phone.waitFor(() -> type.isInstance(MT.display.getCurrent()));
        return MT.display.getCurrent();
    }

    @Test
    public void copyAndMoveMarkedFoldersAndFiles() throws Exception {
        Phone.write("/e/cm/src/d/x.txt", "x");
        Phone.write("/e/cm/src/d/s/y.txt", "y");
        Phone.write("/e/cm/src/f.txt", "f");
        Phone.write("/e/cm/src/g.txt", "g");
        Phone.file("/e/cm/dst/").mkdirs();
        panes("/e/cm/src/", "/e/cm/dst/");
        // Key 0 marks the selected entry; marking both d/ and f.txt makes the job act on both
        // entries, not just on the one under the cursor.
        select("d/");
        Phone.press(c, '0');
        select("f.txt");
        Phone.press(c, '0', '5');
        // Key 5 stops at a confirmation in state 5 rather than copying at once; the FIRE press
        // below confirms it.
        assertEquals(5, FileBrowserCanvas.state);
        Phone.press(c, Phone.FIRE);
        idle();
        // The nested file shows that folders are copied recursively, and the source that still
        // exists shows that this was a copy.
        assertEquals("y", read("/e/cm/dst/d/s/y.txt"));
        assertEquals("f", read("/e/cm/src/f.txt"));
        assertEquals(0, FileBrowserCanvas.leftPane.getMarkedCount());
        select("d/");
        Phone.press(c, '0');
        select("g.txt");
        // Key 6 then FIRE moves the marked entries; d/ already exists in dst from the copy above,
        // so the job asks, and answer 3 overwrites every remaining clash, as existingTargetsAsk
        // shows.
        Phone.press(c, '0', '6', Phone.FIRE);
        asked();
        Phone.press(c, '3');
        idle();
        assertEquals("g", read("/e/cm/dst/g.txt"));
        assertFalse(Phone.file("/e/cm/src/g.txt").exists());
        assertFalse(Phone.file("/e/cm/src/d").exists());
        // The destination pane's listing is refreshed after the move, without the test reloading
        // it.
        assertTrue(java.util.Arrays.asList(FileBrowserCanvas.rightPane.entries).contains("g.txt"));
    }

    @Test
    public void sameFolderIsRefused() throws Exception {
        Phone.write("/e/same/a.txt", "a");
        panes("/e/same/", "/e/same/");
        select("a.txt");
        // Both copy (5) and move (6) into the same folder must stop at a message box and never
        // open the confirmation; FIRE dismisses the box.
        for (char key : new char[] {'5', '6'}) {
            Phone.press(c, key);
            assertNotNull(FileBrowserCanvas.messageBox);
            assertNull(FileBrowserCanvas.dialog);
            Phone.press(c, Phone.FIRE);
            assertNull(FileBrowserCanvas.messageBox);
        }
    }

    @Test
    public void existingTargetsAsk() throws Exception {
        // Four clashes: every source file holds "new" and every target holds "old".
        for (String n : new String[] {"a", "b", "c", "d"}) {
            Phone.write("/e/ex/src/" + n, "new");
            Phone.write("/e/ex/dst/" + n, "old");
        }
        panes("/e/ex/src/", "/e/ex/dst/");
        // STAR marks every entry, so nothing needs selecting; the job then asks once per clash
        // until an answer covers the remainder.
        Phone.press(c, Phone.STAR, '5', Phone.FIRE);
        asked();
        Phone.press(c, '1');
        asked();
        Phone.press(c, '2');
        asked();
        Phone.press(c, '3');
        idle();
        // Listing order is the folder's own: one answer 2 (skip) kept one old file.
        assertEquals("old", texts());
        // Puts the old targets back for a second run, in which a single answer 4 ends the
        // questions with all four targets still old.
        for (String n : new String[] {"a", "b", "c", "d"}) {
            Phone.write("/e/ex/dst/" + n, "old");
        }
        Phone.press(c, Phone.STAR, '5', Phone.FIRE);
        asked();
        Phone.press(c, '4');
        idle();
        assertEquals("oldoldoldold", texts());
    }

    /**
     * Strips "new" from each target, so only kept old files add up. For example new, old, new, new
     * gives "old", whichever file got the skip.
     */
    static String texts() throws Exception {
        String olds = "";
        for (String n : new String[] {"a", "b", "c", "d"}) {
            olds += read("/e/ex/dst/" + n).replace("new", "");
        }
        return olds;
    }

    @Test
    public void zeroCancelsAndLeavesNoHalfFile() throws Exception {
        // setLength grows the file to 1.5 GB without the test writing any bytes, so the copy runs
        // long enough for key 0 to arrive mid-copy.
        RandomAccessFile big = new RandomAccessFile(Phone.file("/e/cx/src/big.bin"), "rw");
        big.setLength(1500000000L);
        big.close();
        Phone.file("/e/cx/dst/").mkdirs();
        panes("/e/cx/src/", "/e/cx/dst/");
        select("big.bin");
        Phone.press(c, '5', Phone.FIRE);
        // A growing .mt_bak in the destination while in state 2 shows the copy is really under way
        // before the cancel key is sent.
        Phone.waitFor(() -> FileBrowserCanvas.state == 2 && Phone.file("/e/cx/dst/big.bin.mt_bak").length() > 0);
        Phone.press(c, '0');
        idle();
        // After cancelling, the destination must be empty: neither the partial .mt_bak nor a
        // big.bin may remain.
        assertArrayEquals(new String[0], Phone.file("/e/cx/dst/").list());
        Phone.file("/e/cx/src/big.bin").delete();
    }

    @Test
    public void deleteAfterTheQuestion() throws Exception {
        Phone.write("/e/del/d/s/y.txt", "y");
        Phone.write("/e/del/f.txt", "f");
        Phone.write("/e/del/keep.txt", "k");
        panes("/e/del/", "/e/");
        select("d/");
        Phone.press(c, '0');
        select("f.txt");
        // Marks f.txt, then key 8 asks first (state 3); the folder still exists until FIRE
        // confirms the delete.
        Phone.press(c, '0', '8');
        assertEquals(3, FileBrowserCanvas.state);
        assertTrue(Phone.file("/e/del/d/s/y.txt").exists());
        Phone.press(c, Phone.FIRE);
        idle();
        assertArrayEquals(new String[] {"keep.txt"}, Phone.file("/e/del/").list());
        // The pane keeps its "..." row ahead of the one remaining file.
        assertArrayEquals(new String[] {"...", "keep.txt"}, FileBrowserCanvas.leftPane.entries);
    }

    @Test
    public void newFileAndFolderFromTheMenu() throws Exception {
        Phone.write("/e/nf/a.txt", "a");
        panes("/e/nf/", "/e/");
        select("a.txt");
        // Menu command 11 opens the new-item form; OK with the name left empty gives a message box
        // and creates nothing.
        c.handleMenuCommand(11);
        shown(Form.class);
        Phone.command(0);
        assertNotNull(FileBrowserCanvas.messageBox);
        assertArrayEquals(new String[] {"a.txt"}, Phone.file("/e/nf/").list());
        // Choice index 0 makes a file and index 1 makes a folder, as the isFile and isDirectory
        // checks show.
        for (int kind = 0; kind < 2; ++kind) {
            c.handleMenuCommand(11);
            Form f = (Form) shown(Form.class);
            ((TextField) f.get(0)).setString("n" + kind);
            ((ChoiceGroup) f.get(1)).setSelectedIndex(kind, true);
            Phone.command(0);
        }
        assertTrue(Phone.file("/e/nf/n0").isFile());
        assertTrue(Phone.file("/e/nf/n1").isDirectory());
        // The new folder becomes the selection, named with its trailing slash.
        assertEquals("n1/", FileBrowserCanvas.leftPane.getSelectedName());
    }

    @Test
    public void renameAndReadOnlyWithHeldTwo() throws Exception {
        Phone.write("/e/ren/a.txt", "a");
        panes("/e/ren/", "/e/");
        select("a.txt");
        // Holding 2 for 700 ms goes past the long-press delay and opens a form pre-filled with the
        // selected name.
        Phone.hold(c, '2', 700);
        Form f = (Form) shown(Form.class);
        assertEquals("a.txt", ((TextField) f.get(0)).getString());
        ((TextField) f.get(0)).setString("b.txt");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        Phone.command(0);
        File b = Phone.file("/e/ren/b.txt");
        assertTrue(b.exists());
        assertFalse(Files.getPosixFilePermissions(b.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals("b.txt", FileBrowserCanvas.leftPane.getSelectedName());
    }

    @Test
    public void bookmarksAddJumpRemoveAndSurviveARestart() throws Exception {
        Phone.file("/e/bm/").mkdirs();
        panes("/e/bm/", "/e/");
        // A long press on 6 bookmarks the current folder and shows a message box, which is cleared
        // here directly.
        Phone.hold(c, '6', 700);
        FileBrowserCanvas.messageBox = null;
        // Reloading the stored settings shows the bookmark was saved, not just held in memory. Its
        // index is also the number of DOWN presses needed to reach it in the list that key 7
        // opens.
        AppConfig.loadSettings();
        int at = AppConfig.pathList.items.indexOf("/e/bm/");
        assertTrue(at >= 0);
        panes("/e/", "/e/");
        Phone.press(c, '7');
        OptionMenu list = (OptionMenu) shown(OptionMenu.class);
        for (int i = 0; i < at; ++i) {
            Phone.press(list, Phone.DOWN);
        }
        Phone.press(list, Phone.FIRE);
        shown(FileBrowserCanvas.class);
        assertEquals("/e/bm/", FileBrowserCanvas.leftPane.directory);
        // Menu command 36 opens the same list; FIRE and then SOFT_RIGHT on the row are expected to
        // drop it, which the settings reload below checks.
        c.handleMenuCommand(36);
        list = (OptionMenu) shown(OptionMenu.class);
        for (int i = 0; i < at; ++i) {
            Phone.press(list, Phone.DOWN);
        }
        Phone.press(list, Phone.FIRE, Phone.SOFT_RIGHT);
        shown(FileBrowserCanvas.class);
        AppConfig.loadSettings();
        assertFalse(AppConfig.pathList.items.contains("/e/bm/"));
    }
}

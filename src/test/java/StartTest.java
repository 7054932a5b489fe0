/*
 * Drives the file browser MIDlet through simulated key presses and direct menu command ids. It
 * checks the two panes' listings, cursor paging and key repeat, marks, the file info dialog, the
 * main menu and the sort layouts. It also checks settings kept over a restart and the recovery
 * from a failed start. The start method builds a fixture under /e/ once and closes the first-run
 * boxes; every test then shares one canvas and the static state of FileBrowserCanvas and
 * AppConfig. Because of that sharing, tests put back the files they write, the pane they switched
 * to and the settings they changed. The helpers pane, goTo and menu reach the active pane and the
 * command handler without going through keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the two panes, marks, file info and the main menu's jobs,
 * driven through the real MIDlet's keys.
 */
public class StartTest {
    /**
     * Shared by all tests and replaced when a test restarts the MIDlet, so it is reassigned from
     * MT.mainCanvas after each restart.
     */
    static FileBrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = MT.mainCanvas;
        // Forty files f01.txt to f40.txt; the zero pad below 10 (7 gives f07.txt) keeps name order
        // equal to number order, so f40.txt sorts last in /e/ and the listing is long enough to
        // page.
        for (int i = 1; i <= 40; ++i) {
            Phone.write("/e/f" + (i < 10 ? "0" : "") + i + ".txt", "x");
        }
        // Four bytes, read back as 4B(4) by the info test; with b.jpg (1 byte), c.zip (2) and the
        // later z.a (6) the sizes also give the size layout a distinct order.
        Phone.write("/e/docs/a.txt", "aaaa");
        Phone.write("/e/docs/b.jpg", "b");
        Phone.write("/e/docs/c.zip", "cc");
        // An empty folder, so docs/ has a folder listed ahead of its files.
        Phone.file("/e/docs/sub/").mkdirs();
        // The first run shows the about box; any key closes it and the next one the note after it.
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        assertNull(FileBrowserCanvas.messageBox);
    }

    /**
     * The pane the keys act on; it changes when SOFT_RIGHT switches panes.
     */
    static BrowseState pane() {
        return FileBrowserCanvas.getActivePane();
    }

    /**
     * Jumps to a folder without keys; dir keeps the trailing slash the pane's own paths use, and
     * reload rereads the listing, so files written since appear.
     */
    static void goTo(String dir) {
        pane().directory = dir;
        pane().reload();
    }

    /**
     * Runs a main-menu command by id without opening the menu; the tests pair 351 to 354 with
     * layouts, 311/312 with skins, 341/342 with encodings and 322/323 with fonts.
     */
    static void menu(int id) throws Exception {
        canvas.handleMenuCommand(id);
    }

    @Test
    public void panesListRootsThenFoldersAndFiles() throws Exception {
        goTo("/");
        // The root lists the storage roots with c/ first; DOWN then FIRE enters the second, e/.
        assertEquals("c/", pane().getSelectedName());
        Phone.press(canvas, Phone.DOWN, Phone.FIRE);
        assertEquals("/e/", pane().directory);
        // Below the root each listing starts with ..., and FIRE on it goes up and puts the cursor
        // back on the folder just left.
        assertEquals("...", pane().entries[0]);
        assertTrue(java.util.Arrays.asList(pane().entries).contains("docs/"));
        Phone.press(canvas, Phone.FIRE);
        assertEquals("/", pane().directory);
        assertEquals("e/", pane().getSelectedName());
    }

    @Test
    public void movingWrapsPagesAndRepeatsWhileHeld() throws Exception {
        // Name layout, so f40.txt is the last entry of /e/.
        menu(352);
        goTo("/e/");
        int rows = AppConfig.lineCount;
        // UP on the first entry wraps to the last, and DOWN there wraps back to the first.
        Phone.press(canvas, Phone.UP);
        assertEquals("f40.txt", pane().getSelectedName());
        Phone.press(canvas, Phone.DOWN);
        assertEquals("...", pane().getSelectedName());
        // The first RIGHT drops the cursor to the page's last row (rows - 1); the next one scrolls
        // a whole page, leaving scrollTop at rows.
        Phone.press(canvas, Phone.RIGHT);
        assertEquals(rows - 1, pane().cursor);
        Phone.press(canvas, Phone.RIGHT);
        assertEquals(rows, pane().scrollTop);
        Phone.press(canvas, Phone.LEFT, Phone.LEFT);
        // The position in the listing is scrollTop + cursor, so 0 means back on the first entry.
        assertEquals(0, pane().scrollTop + pane().cursor);
        // Held for 1200 ms, DOWN must move more than three rows; after release and a 400 ms wait
        // the position must be unchanged, so the repeat stops with the key.
        Phone.hold(canvas, Phone.DOWN, 1200);
        int moved = pane().scrollTop + pane().cursor;
        assertTrue("held key repeats: " + moved, moved > 3);
        Thread.sleep(400);
        assertEquals(moved, pane().scrollTop + pane().cursor);
    }

    @Test
    public void foldersSwitchReloadAndMirror() throws Exception {
        goTo("/e/");
        pane().selectByName("docs/");
        Phone.press(canvas, Phone.FIRE);
        assertEquals("/e/docs/", pane().directory);
        Phone.write("/e/docs/new.txt", "n");
        // The listing is not refreshed on its own; holding 1 reloads it.
        assertFalse(java.util.Arrays.asList(pane().entries).contains("new.txt"));
        Phone.hold(canvas, '1', 800);
        assertTrue(java.util.Arrays.asList(pane().entries).contains("new.txt"));
        // Holding 5 sets the other pane to this pane's folder.
        Phone.hold(canvas, '5', 800);
        assertEquals("/e/docs/", FileBrowserCanvas.getInactivePane().directory);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertFalse(FileBrowserCanvas.leftPaneActive);
        // FIRE in the other pane acts on its ... entry, going up to /e/ with docs/ selected.
        Phone.press(canvas, Phone.FIRE);
        assertEquals("/e/", pane().directory);
        assertEquals("docs/", pane().getSelectedName());
        // Back to the left pane and the fixture restored, since the canvas and panes are shared.
        Phone.press(canvas, Phone.SOFT_RIGHT);
        Phone.file("/e/docs/new.txt").delete();
    }

    @Test
    public void marks() throws Exception {
        goTo("/e/docs/");
        // DOWN to row 1; 0 marks it and moves on, so the cursor ends on row 2.
        Phone.press(canvas, Phone.DOWN, '0');
        assertEquals(1, pane().getMarkedCount());
        assertEquals(2, pane().scrollTop + pane().cursor);
        Phone.press(canvas, '*');
        // * marks every entry but ..., hence length - 1; holding * then clears all marks.
        assertEquals(pane().entries.length - 1, pane().getMarkedCount());
        Phone.hold(canvas, '*', 800);
        assertEquals(0, pane().getMarkedCount());
        String unmarked = pane().getSelectedName();
        // 0 marks the current entry, then # inverts all marks, leaving two entries unmarked, one
        // of them the entry just marked.
        Phone.press(canvas, '0', '#');
        assertEquals(pane().entries.length - 2, pane().getMarkedCount());
        assertFalse(java.util.Arrays.asList(pane().markedNames()).contains(unmarked));
        // Clears the marks for later tests.
        Phone.hold(canvas, '*', 800);
    }

    @Test
    public void fileInfoAndItsErrorPath() throws Exception {
        goTo("/e/docs/");
        // 323 picks the font the width check below is made at.
        menu(323);
        pane().selectByName("a.txt");
        Phone.press(canvas, '2');
        // The info lines run name, folder, flags, and end with the size, 4B(4) for the 4 byte
        // file.
        assertTrue(Phone.shown(FileBrowserCanvas.dialog, "\n").startsWith("a.txt\n/e/docs/\n"));
        // The flags line fits in the box at the largest font.
        String flags = Phone.shown(FileBrowserCanvas.dialog, "\n").split("\n")[2];
        assertTrue(flags, GradientUtil.measureText(flags) + 6 <= AppConfig.screenWidth - 2);
        assertTrue(Phone.shown(FileBrowserCanvas.dialog, "\n").endsWith("4B(4)"));
        Phone.press(canvas, Phone.FIRE);
        assertNull(FileBrowserCanvas.dialog);
        // The folder is listed by the reload and then removed on disk, so info on it must fail and
        // show the error text strings[38] instead.
        Phone.file("/e/docs/gone/").mkdirs();
        pane().reload();
        pane().selectByName("gone/");
        Phone.file("/e/docs/gone/").delete();
        Phone.press(canvas, '2');
        assertTrue(Phone.shown(FileBrowserCanvas.dialog, "\n"), Phone.shown(FileBrowserCanvas.dialog, "\n").startsWith(AppConfig.strings[38]));
        Phone.press(canvas, Phone.FIRE);
    }

    @Test
    public void mainMenuOpensMovesAndRunsCheckedItems() throws Exception {
        Phone.press(canvas, Phone.SOFT_LEFT);
        assertTrue(FileBrowserCanvas.menuOpen);
        // Settings group, then fonts: the open level checks the current size.
        Phone.press(canvas, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        // items[2] is the settings group and children[1] its font list, the levels the keys above
        // opened.
        MenuItem[] fonts = FileBrowserCanvas.mainMenu.items[2].children[1].children;
        assertTrue(fonts[AppConfig.fontSize].selected);
        // FIRE runs the item under the cursor on the font level, giving size 0, checking only it
        // and closing the menu.
        Phone.press(canvas, Phone.FIRE);
        assertFalse(FileBrowserCanvas.menuOpen);
        assertEquals(0, AppConfig.fontSize);
        assertTrue(fonts[0].selected && !fonts[2].selected);
        // Back from the top closes the menu.
        Phone.press(canvas, Phone.SOFT_LEFT, Phone.RIGHT, Phone.LEFT, Phone.LEFT);
        assertFalse(FileBrowserCanvas.menuOpen);
        // Restores the font the other tests use.
        menu(323);
    }

    @Test
    public void layoutsSortTheListing() throws Exception {
        // Six bytes, the largest file, with the shortest extension.
        Phone.write("/e/docs/z.a", "123456");
        goTo("/e/docs/");
        menu(352);
        // 352 sorts by name, 353 by extension, 354 by size ascending; ... and folders stay on top
        // each time.
        assertArrayEquals(new String[] {"...", "sub/", "a.txt", "b.jpg", "c.zip", "z.a"}, pane().entries);
        menu(353);
        assertArrayEquals(new String[] {"...", "sub/", "z.a", "b.jpg", "a.txt", "c.zip"}, pane().entries);
        menu(354);
        assertArrayEquals(new String[] {"...", "sub/", "b.jpg", "c.zip", "a.txt", "z.a"}, pane().entries);
        // The layout list is children[4] of settings, and 354 checks its fourth item.
        assertTrue(FileBrowserCanvas.mainMenu.items[2].children[4].children[3].selected);
        // Back to layout 0 for the other tests.
        menu(351);
        assertEquals(0, AppConfig.sortOrder);
        Phone.file("/e/docs/z.a").delete();
    }

    @Test
    public void skinsEncodingsAndSettingsComeBackAfterARestart() throws Exception {
        goTo("/e/docs/");
        menu(312);
        // palette[5] under skin 312 is kept to compare after the restart.
        int dark = AppConfig.palette[5];
        menu(311);
        assertNotEquals(dark, AppConfig.palette[5]);
        menu(312);
        menu(342);
        assertEquals("windows-1251", StatusBar.encoding);
        menu(322);
        menu(353);
        // The restart builds a new canvas and reads the saved settings, so the folder, skin, font,
        // layout and encoding chosen above must come back.
        MT.start();
        assertNotSame(canvas, MT.mainCanvas);
        canvas = MT.mainCanvas;
        assertEquals("/e/docs/", FileBrowserCanvas.leftPane.directory);
        assertEquals(dark, AppConfig.palette[5]);
        assertEquals(1, AppConfig.fontSize);
        assertEquals(2, AppConfig.sortOrder);
        assertEquals("windows-1251", StatusBar.encoding);
        assertTrue(FileBrowserCanvas.mainMenu.items[2].children[3].children[1].selected);
        // Restores the default encoding and layout.
        menu(341);
        menu(351);
    }

    @Test
    public void memoryInfoAboutHelpAndRefresh() throws Exception {
        // CALL shows the memory box in state 9; SOFT_RIGHT closes it.
        Phone.press(canvas, Phone.CALL);
        assertEquals(9, FileBrowserCanvas.state);
        assertNotNull(FileBrowserCanvas.messageBox);
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertNull(FileBrowserCanvas.messageBox);
        FileBrowserCanvas.showAbout();
        Phone.waitFor(() -> MT.display.getCurrent() instanceof AboutScreen);
        ((AboutScreen) MT.display.getCurrent()).keyPressed('5');
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
        // Tools, then help: Right runs it on the press, and its release goes to the help screen.
        goTo("/e/");
        // The position before the help run, compared after returning.
        int row = pane().scrollTop + pane().cursor;
        // SOFT_LEFT opens the menu, DOWN moves to tools, RIGHT opens it and UP moves to help.
        Phone.press(canvas, Phone.SOFT_LEFT, Phone.DOWN, Phone.RIGHT, Phone.UP);
        // A bare press, with no release sent to the canvas.
        canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) MT.display.getCurrent();
        assertEquals(AppConfig.readHelpText(), ((javax.microedition.lcdui.StringItem) help.get(0)).getText());
        // As long as the 800 ms holds used elsewhere for long presses, so a RIGHT still counted as
        // held would have paged the pane.
        Thread.sleep(800);
        help.commandAction(null, help);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
        // No long press was left behind to page the pane on its own.
        assertEquals(row, pane().scrollTop + pane().cursor);
        goTo("/e/docs/");
        Phone.write("/e/docs/r.txt", "r");
        // Command 25 refreshes the listing; the test waits for r.txt instead of checking at once.
        menu(25);
        Phone.waitFor(() -> java.util.Arrays.asList(pane().entries).contains("r.txt"));
        Phone.file("/e/docs/r.txt").delete();
    }

    @Test
    public void aFailedStartShowsTheLogAndRepairStartsAgain() throws Exception {
        // Settings whose custom skin is not a palette make the start fail.
        AppConfig.mode = 2;
        AppConfig.customSkin = "broken";
        AppConfig.saveSettings();
        MT.start();
        Phone.waitFor(() -> MT.display.getCurrent() instanceof Form);
        assertTrue(DebugLog.log.toString(), DebugLog.log.toString().contains("NumberFormatException"));
        // The command on the handler runs the repair: the settings are made anew, mode goes back
        // to 0 and the canvas starts again.
        new CommandHandler().commandAction(new javax.microedition.lcdui.Command("", 1, 0), null);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof FileBrowserCanvas);
        // A new canvas, so the shared field is updated.
        canvas = MT.mainCanvas;
        assertEquals(0, AppConfig.mode);
        // Settings made anew: the first-run about box again.
        Phone.waitFor(() -> FileBrowserCanvas.state == 10);
        // Closes the about box and its note, as at the first start.
        Phone.press(canvas, Phone.FIRE, Phone.FIRE);
    }
}

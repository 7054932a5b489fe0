/*
 * Drives the text editor through the MIDlet's own key handling and checks the buffer text, the
 * cursor as line and column, the selection and the files written. open writes the file unless text
 * is null, goes back to the panes, points the active pane at the file's folder, selects it,
 * presses the given key and waits for the editor. All tests share the one MIDlet started once,
 * with the left pane active, so each test first brings the panes back before acting.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text editor: open, type, move, select, find, save and close, help; through the MIDlet's keys. */
public class EditorTest {
    /**
     * Short names for the keys most tests press.
     */
    static final int MENU = Phone.SOFT_LEFT, FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.press(MT.mainCanvas, FIRE, FIRE);
        assertNull(FileBrowserCanvas.messageBox);
        FileBrowserCanvas.leftPaneActive = true;
    }

    static EditorCanvas open(String path, String text, int key) throws Exception {
        // A null text reopens the file as it is, to see what an earlier close saved.
        if (text != null) {
            Phone.write(path, text);
        }
        // A previous test may have left the editor or a form on screen, so the panes are shown and
        // waited for first.
        MT.display.setCurrent(MT.mainCanvas);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        BrowseState pane = FileBrowserCanvas.getActivePane();
        pane.directory = path.substring(0, path.lastIndexOf('/') + 1);
        pane.reload();
        pane.selectByName(path.substring(path.lastIndexOf('/') + 1));
        Phone.press(MT.mainCanvas, key);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof EditorCanvas);
        return (EditorCanvas) MT.display.getCurrent();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Phone.file(path).toPath()), "UTF-8");
    }

    @Test
    public void fireOpensTextFileAndFourAnyFileDecodedWithTheEncoding() throws Exception {
        EditorCanvas e = open("/e/o/a.txt", "Hello\r\nworld", FIRE);
        // The CR LF pair in the file becomes a single newline in the buffer.
        assertEquals("Hello\nworld", e.editor.getText());
        // MENU, UP, FIRE closes an unmodified editor straight back to the panes.
        Phone.press(e, MENU, UP, FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        Files.write(Phone.file("/e/o/b.dat").toPath(), new byte[] {(byte) 0xcf, (byte) 0xf0, (byte) 0xe8});
        MT.mainCanvas.handleMenuCommand(342);
        // Key 4 opens any file, here one that is not a text file.
        e = open("/e/o/b.dat", null, '4');
        MT.mainCanvas.handleMenuCommand(341);
        // The three bytes must come back as these three characters, decoded with the encoding the
        // next line checks.
        assertEquals("\u041f\u0440\u0438", e.editor.getText());
        assertEquals("windows-1251", e.encoding);
        Phone.press(e, MENU, UP, FIRE);
    }

    @Test
    public void missingFileShowsItsErrorOnThePanes() throws Exception {
        MT.display.setCurrent(MT.mainCanvas);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        Phone.write("/e/m/gone.txt", "x");
        FileBrowserCanvas.getActivePane().directory = "/e/m/";
        FileBrowserCanvas.getActivePane().reload();
        FileBrowserCanvas.getActivePane().selectByName("gone.txt");
        // The file is listed and selected but deleted before FIRE, so opening it fails.
        Phone.file("/e/m/gone.txt").delete();
        Phone.press(MT.mainCanvas, FIRE);
        // The failure keeps the panes on screen and shows the exception in their message box,
        // which the second FIRE closes.
        assertSame(MT.mainCanvas, MT.display.getCurrent());
        assertTrue(Phone.shown(FileBrowserCanvas.messageBox, "").contains("Exception"));
        Phone.press(MT.mainCanvas, FIRE);
        assertNull(FileBrowserCanvas.messageBox);
    }

    @Test
    public void multiTapModesDigitsAndHeldDigit() throws Exception {
        EditorCanvas e = open("/e/t/a.txt", "", FIRE);
        Phone.press(e, '2', '2');
        // Two quick presses of 2 give the second letter of that key.
        assertEquals("b", e.editor.getText());
        // Waiting for the multi-tap timeout commits b, so the next 2 starts a new letter.
        Phone.waitFor(() -> !e.composing);
        Phone.press(e, '2', '7', '7', '7', '7', '7', Phone.RIGHT, '7', '0', -12);
        // Five presses of 7 end on the digit itself; RIGHT ends that cycle so the next 7 starts
        // again at p, and 0 adds the space.
        assertEquals("ba7p ", e.editor.getText());
        Phone.press(e, Phone.POUND, '3', Phone.POUND, '4', '1', Phone.POUND);
        Phone.hold(e, '5', 700);
        // The POUND presses switch input modes between the keys: 3 adds D, 4 and 1 add digits, and
        // holding 5 for 700 ms adds the digit 5.
        assertEquals("ba7p D415", e.editor.getText());
        assertEquals(0, e.editor.inputMode);
        Phone.press(e, Phone.STAR);
        assertEquals(3, e.editor.inputMode);
        Phone.press(e, Phone.POUND);
        assertEquals(0, e.editor.inputMode);
        assertTrue(e.modified);
    }

    static String at(EditorCanvas e) {
        // Cursor as "line column", so one string compares both.
        return e.editor.currentLineIndex() + " " + e.editor.column;
    }

    @Test
    public void arrowsMenuMovesSelectAllCopyCutPaste() throws Exception {
        EditorCanvas e = open("/e/mv/a.txt", "abc\nde\nfghij", FIRE);
        Phone.press(e, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, DOWN, Phone.RIGHT, Phone.LEFT, DOWN);
        assertEquals("2 2", at(e));
        Phone.press(e, Phone.CALL, UP, UP);
        assertEquals("c\nde\nfg", e.editor.selectedText());
        Phone.press(e, MENU, DOWN, DOWN, FIRE, DOWN, FIRE);
        // Cutting that selection joins ab with hij.
        assertEquals("abhij", e.editor.getText());
        Phone.press(e, MENU, FIRE, DOWN, DOWN, FIRE);
        // Pasting the cut text back restores the original.
        assertEquals("abc\nde\nfghij", e.editor.getText());
        Phone.press(e, MENU, DOWN, DOWN, FIRE, DOWN, FIRE);
        // The cursor lands at the end of the last line, fghij, column 5.
        assertEquals("2 5", at(e));
        Phone.press(e, MENU, FIRE, FIRE);
        assertEquals("0 0", at(e));
        Phone.press(e, MENU, UP, UP, FIRE, DOWN, DOWN, DOWN, FIRE, MENU, FIRE, FIRE);
        Phone.press(e, MENU, FIRE, DOWN, DOWN, FIRE, Phone.CLEAR, Phone.CLEAR);
        // The whole text is copied and pasted after itself, then two CLEAR presses delete the last
        // two characters, ij of the copy.
        assertEquals("abc\nde\nfghijabc\nde\nfgh", e.editor.getText());
    }

    static void find(EditorCanvas e, String text, boolean matchCase, boolean fromTop) throws Exception {
        Phone.waitFor(() -> MT.display.getCurrent() instanceof Form);
        Form form = (Form) MT.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {matchCase, fromTop});
        // The find form is sent a SCREEN command of priority 2, after its text and its two flags
        // are set.
        e.commandAction(new Command("", Command.SCREEN, 2), form);
    }

    @Test
    public void commandModeKeys() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; ++i) {
            text.append("row ").append(i).append('\n');
        }
        EditorCanvas e = open("/e/c/a.txt", text.toString(), FIRE);
        int rows = EditorCanvas.visibleRows;
        Phone.press(e, Phone.STAR, '1', '9', '2', '6', '6');
        // The keys move down whole pages, so the line reached is a multiple of the visible row
        // count less one.
        assertEquals(rows * 2 - 1, e.editor.currentLineIndex());
        Phone.press(e, '4');
        assertEquals(rows, e.editor.currentLineIndex());
        Phone.press(e, '4', '7');
        assertEquals("0 0", at(e));
        Phone.hold(e, '2', 700);
        // Holding 2 inserts the first line again in front of it, which the second line of this
        // assert shows.
        assertTrue(e.editor.getText().startsWith("row 0row 0\nrow 1\n"));
        Phone.press(e, '1', '9', '3');
        // The keys 1, 9, 3 undo that insertion, leaving the text as it began.
        assertTrue(e.editor.getText().startsWith("row 0\nrow 1\n"));
    }

    @Test
    public void findFormMatchCaseFromTopAndEmptySearch() throws Exception {
        EditorCanvas e = open("/e/f/a.txt", "Ab ab\nxx AB", FIRE);
        Phone.press(e, DOWN, MENU, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        find(e, "ab", true, true);
        // With case matched and the search starting from the top, Ab at column 0 is skipped and ab
        // at columns 3 to 5 is selected, leaving the cursor at 5 and the anchor at 3.
        assertEquals("0 5 3", at(e) + " " + e.editor.anchorColumn);
        Phone.press(e, MENU, FIRE, FIRE);
        assertEquals("0 5", at(e));
        Phone.press(e, Phone.STAR, '8');
        find(e, "ab", false, false);
        assertEquals("AB", e.editor.selectedText());
        Phone.press(e, '8');
        find(e, "", false, false);
        Phone.press(e, '0');
        assertEquals("1 5", at(e));
    }

    @Test
    public void saveSaveWithEncodingAndSaveAsIntoTheOtherPane() throws Exception {
        // The other pane shows /e/s2/, so a save-as there must make new.txt appear in its listing.
        BrowseState other = FileBrowserCanvas.getInactivePane();
        other.directory = "/e/s2/";
        Phone.write("/e/s2/old.txt", "");
        other.reload();
        EditorCanvas e = open("/e/s/a.txt", "\u0416x", FIRE);
        Phone.press(e, '2', MENU, FIRE);
        // The 2 adds a at the start and the plain save writes UTF-8, which read decodes.
        assertEquals("a\u0416x", read("/e/s/a.txt"));
        assertFalse(e.modified);
        assertEquals(AppConfig.strings[141], Phone.shown(e.message, ""));
        Phone.press(e, '0', MENU, DOWN, FIRE, FIRE, DOWN, FIRE);
        // Saving with the chosen encoding stores the middle character as the single byte 0xc6.
        assertArrayEquals(new byte[] {'a', (byte) 0xc6, 'x'}, Files.readAllBytes(Phone.file("/e/s/a.txt").toPath()));
        Phone.press(e, '0', MENU, FIRE, DOWN, FIRE, FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof Form);
        Form form = (Form) MT.display.getCurrent();
        // The save-as form starts with the file's current path.
        assertEquals("/e/s/a.txt", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("/e/s2/new.txt");
        // Saving as through a SCREEN command of priority 3 writes the new path and lists it in the
        // other pane without a manual reload.
        e.commandAction(new Command("", Command.SCREEN, 3), form);
        assertEquals("a\u0416x", read("/e/s2/new.txt"));
        assertTrue(java.util.Arrays.asList(other.entries).contains("new.txt"));
    }

    @Test
    public void closeAsksToSaveStayDiscardOrSave() throws Exception {
        EditorCanvas e = open("/e/q/a.txt", "q", FIRE);
        Phone.press(e, '2', MENU, UP, FIRE);
        // Closing a modified buffer asks first instead of leaving.
        assertEquals(1, e.confirmMode);
        Phone.press(e, '5');
        // Key 5 answers the question by staying in the editor and clears the question text.
        assertSame(e, MT.display.getCurrent());
        assertNull(e.message);
        Phone.press(e, MENU, FIRE, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        // The second close, answered with SOFT_RIGHT, leaves without saving, so the file still
        // holds q.
        assertEquals("q", read("/e/q/a.txt"));
        e = open("/e/q/a.txt", null, FIRE);
        Phone.press(e, '3', MENU, UP, FIRE, FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        // Here the question is answered by saving, so the typed d is in front of q on disk.
        assertEquals("dq", read("/e/q/a.txt"));
    }

    @Test
    public void helpFromMainMenuIsReadOnlyAndReturnsToPanes() throws Exception {
        Phone.press(MT.mainCanvas, MENU, DOWN, DOWN, DOWN, DOWN, FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof EditorCanvas);
        EditorCanvas e = (EditorCanvas) MT.display.getCurrent();
        // Help opens with no app set, and its text is the help text itself.
        assertNull(e.app);
        assertEquals(AppConfig.readHelpText(), e.editor.getText());
        Phone.press(e, MENU, UP, FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
    }
}

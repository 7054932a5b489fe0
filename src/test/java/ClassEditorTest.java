/*
 * Drives the class editor by simulated key presses on Calc, compiled once at startup, and checks
 * each result by loading the saved bytes with a JDK class loader and calling the methods by
 * reflection. Each test starts with open, which writes the unchanged bytes back to
 * /e/ed/Calc.class, so saves from earlier tests do not carry over. code edits a method by
 * replacing its lines in the editor buffer directly rather than by typing. form fills a form and
 * sends its OK. saved saves from the main list and defines the class that was written.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** The class editor, on a class compiled here. */
public class ClassEditorTest {
    /**
     * The compiled Calc; open writes these bytes before every test, and
     * badLineShowsErrorAndExitAsks compares the file with them after leaving without saving.
     */
    static byte[] calc;
    static MainMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.press(MT.mainCanvas, '5', '5');
        // Each method gives the tests something to check: twice a short body to rewrite, safe an
        // exception table with a catch row and a catch-all row for finally, and pick a compare
        // branch whose opcode is flipped.
        calc = Phone.compile("Calc", "public class Calc { int count = 3; static long big = 5000000000L;\n"
                + " public static int twice(int x) { return x * 2; }\n"
                + " public static String safe(String s) { try { return \"n\" + Integer.parseInt(s); }\n"
                + "  catch (NumberFormatException e) { return \"bad\"; } finally { big++; } }\n"
                + " public static int pick(int x) { return x > 5 ? 1 : 0; } }\n");
        menu = MT.menu;
    }

    static Displayable shown() {
        return MT.display.getCurrent();
    }

    /** Opens Calc.class with fire and chooses row of the main list (2 methods, 1 fields). */
    static void open(int row) throws Exception {
        // Writing the file again before the reload keeps each test independent of what earlier
        // tests saved.
        Files.write(Phone.file("/e/ed/Calc.class").toPath(), calc);
        BrowseState pane = FileBrowserCanvas.getActivePane();
        pane.directory = "/e/ed/";
        // The reload must come before selectByName, or the freshly written file might not be among
        // the pane's entries.
        pane.reload();
        pane.selectByName("Calc.class");
        Phone.press(MT.mainCanvas, Phone.FIRE);
        Phone.waitFor(() -> shown() == menu.mainScreen);
        // Only DOWN is pressed, so this loop reaches the row only from a selection at or above it.
        while (menu.mainScreen.getSelectedIndex() != row) {
            Phone.press(menu.mainScreen, Phone.DOWN);
        }
        Phone.press(menu.mainScreen, Phone.FIRE);
    }

    /** Runs popup command k of a list (the popup keeps its row from the last time). */
    static void command(OptionMenu list, int k) throws Exception {
        // The popup's current row is read from the first slot of its cursors array by reflection;
        // DOWN is pressed until that slot equals k, whatever row was left from the last use.
        Phone.press(list, Phone.SOFT_LEFT);
        java.lang.reflect.Field popup = OptionMenu.class.getDeclaredField("popupMenu");
        java.lang.reflect.Field cursors = MenuScreen.class.getDeclaredField("cursors");
        popup.setAccessible(true);
        cursors.setAccessible(true);
        while (((int[]) cursors.get(popup.get(list)))[0] != k) {
            Phone.press(list, Phone.DOWN);
        }
        Phone.press(list, Phone.FIRE);
    }

    static void row(OptionMenu list, String text) throws Exception {
        // Matches by prefix, so a method name finds its row even when the row shows more after the
        // name.
        while (!list.getItem(list.getSelectedIndex()).startsWith(text)) {
            Phone.press(list, Phone.DOWN);
        }
    }

    /** Fills a form's text fields and sends its OK (priority 0). */
    static void form(String... values) throws Exception {
        Phone.waitFor(() -> shown() instanceof Form);
        Form form = (Form) shown();
        for (int k = 0; k < values.length; k++) {
            ((TextField) form.get(k)).setString(values[k]);
        }
        // A form that listens for its own commands gets the OK directly; otherwise the menu's
        // chooseCommand is fetched by reflection and passed to the menu as if that form had sent
        // it.
        if (form instanceof CommandListener) {
            ((CommandListener) form).commandAction(new Command("", Command.OK, 0), form);
        } else {
            java.lang.reflect.Field ok = MainMenu.class.getDeclaredField("chooseCommand");
            ok.setAccessible(true);
            menu.commandAction((Command) ok.get(menu), form);
        }
    }

    /** Opens the method's code in the editor, puts text in place of it, and saves it. */
    static void code(String method, String from, String to) throws Exception {
        row(menu.listScreen, method);
        Phone.press(menu.listScreen, Phone.FIRE);
        Phone.waitFor(() -> shown() instanceof EditorCanvas);
        EditorCanvas editor = (EditorCanvas) shown();
        Vector lines = editor.editor.lines.items;
        // The buffer is joined into one string so that a replacement can span several lines; it is
        // split again into one element per line before saving.
        String text = String.join("\n", (Vector<String>) lines);
        // The assertion message is the whole listing, so a wrong expected fragment shows what the
        // editor actually holds.
        assertTrue(text, text.contains(from));
        lines.removeAllElements();
        for (String line : text.replace(from, to).split("\n")) {
            lines.addElement(line);
        }
        Phone.press(editor, Phone.SOFT_LEFT, Phone.FIRE);
    }

    /** Saves with the main list's left key and loads the written class on the JDK. */
    static Class<?> saved() throws Exception {
        Phone.waitFor(() -> shown() == menu.mainScreen);
        Phone.press(menu.mainScreen, Phone.SOFT_LEFT);
        // Saving returns to the root and shows an Alert; the main list is then made current again
        // so the next key presses reach it.
        Phone.waitFor(() -> menu.atRoot && shown() instanceof Alert);
        menu.display.setCurrent(menu.mainScreen);
        Phone.waitFor(() -> shown() == menu.mainScreen);
        byte[] out = Files.readAllBytes(Phone.file("/e/ed/Calc.class").toPath());
        // A new loader for every call lets the name Calc be defined again in each test.
        return new ClassLoader() {
            Class<?> define() {
                return defineClass("Calc", out, 0, out.length);
            }
        }.define();
    }

    @Test
    public void editCodeSaveAndRun() throws Exception {
        open(2);
        // After the edit twice computes x * 3 and passes it to Math.abs, so twice(-5) gives -15
        // and then 15.
        code("twice", "iconst_2\nimul", "iconst_3\nimul\ninvokestatic java/lang/Math.abs:(I)I");
        // The compare ending the branch to the zero case is reversed, so pick(9) now returns 0,
        // where 9 > 5 returned 1 before.
        code("pick", "if_icmple", "if_icmpgt");
        Phone.waitFor(() -> shown() == menu.listScreen && !menu.atRoot);
        Phone.press(menu.listScreen, Phone.SOFT_RIGHT);
        Class<?> c = saved();
        assertEquals(15, c.getMethod("twice", int.class).invoke(null, -5));
        assertEquals(0, c.getMethod("pick", int.class).invoke(null, 9));
        Phone.press(menu.mainScreen, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> shown() == MT.mainCanvas);
    }

    @Test
    public void badLineShowsErrorAndExitAsks() throws Exception {
        open(2);
        code("twice", "iconst_2", "iconst_2\nfoo 1");
        Phone.waitFor(() -> shown() instanceof Alert);
        assertTrue(((Alert) shown()).getString().contains("line 3: unknown foo"));
        menu.display.setCurrent(menu.mainScreen);
        Phone.waitFor(() -> shown() == menu.mainScreen);
        Phone.press(menu.mainScreen, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> shown() != menu.mainScreen);
        OptionMenu ask = (OptionMenu) shown();
        // The third choice of the exit question returns to the panes without saving, so the file
        // still equals calc.
        Phone.press(ask, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> shown() == MT.mainCanvas);
        assertArrayEquals(calc, Files.readAllBytes(Phone.file("/e/ed/Calc.class").toPath()));
    }

    @Test
    public void tableHexHeaderRemoveAdd() throws Exception {
        open(2);
        row(menu.listScreen, "safe");
        command(menu.listScreen, 0);
        OptionMenu table = (OptionMenu) shown();
        // Row 0 is the catch clause of safe and row 1, shown as all, is the handler that runs
        // finally.
        assertEquals("java/lang/NumberFormatException", table.getItem(0));
        assertEquals("all", table.getItem(1));
        Phone.press(table, Phone.SOFT_RIGHT);
        row(menu.listScreen, "twice");
        // "Изменить" opens the highlighted method, not the one of the command before.
        command(menu.listScreen, 3);
        Phone.waitFor(() -> shown() instanceof EditScreen);
        assertEquals("twice", ((TextField) ((Form) shown()).get(0)).getString());
        Phone.command(1);
        command(menu.listScreen, 1);
        // The hex view shows the code bytes of twice, each followed by one space.
        assertEquals("1a 05 68 ac ", ((StringItem) ((Form) shown()).get(0)).getText());
        ((CommandListener) shown()).commandAction(null, shown());
        command(menu.listScreen, 2);
        form("thrice", "(I)I", "9");
        row(menu.listScreen, "pick");
        command(menu.listScreen, 4);
        Phone.press(menu.listScreen, Phone.SOFT_RIGHT);
        Phone.press(menu.mainScreen, Phone.UP, Phone.UP, Phone.FIRE);
        form("extra", "()J", "9");
        Phone.press(menu.listScreen, Phone.SOFT_RIGHT);
        // Declared methods start as twice, safe and pick; the header edit renames twice to thrice,
        // pick is removed and extra is added, which leaves the three that the last assert counts.
        Class<?> c = saved();
        // thrice(5) returns 10 because the rename keeps the doubling code that twice had.
        assertEquals(10, c.getMethod("thrice", int.class).invoke(null, 5));
        assertEquals(0L, c.getMethod("extra").invoke(null));
        assertEquals(3, c.getDeclaredMethods().length);
    }

    @Test
    public void fieldsEditAddRemove() throws Exception {
        open(1);
        OptionMenu fields = menu.fieldScreen;
        Phone.press(fields, Phone.FIRE);
        // The first field, count, is renamed total.
        form("total");
        command(fields, 0);
        form("added", "J", "9");
        row(fields, "big");
        // Removing big leaves total and the added field, the two rows counted just after.
        command(fields, 1);
        assertEquals(2, fields.getItemCount());
        Phone.press(fields, Phone.SOFT_RIGHT);
        Class<?> c = saved();
        // The modifiers read back equal the 9 entered in the form's third field.
        assertEquals(9L, c.getField("added").getModifiers() + 0L);
        assertEquals("total", c.getDeclaredFields()[0].getName());
        assertEquals(2, c.getDeclaredFields().length);
    }

    @Test
    public void findMethodsByName() throws Exception {
        open(3);
        // Four names contain i: twice and pick, plus the constructor and static initializer that
        // javac adds.
        form("i");
        assertEquals(4, menu.listScreen.getItemCount());
        Phone.press(menu.listScreen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> shown() instanceof EditorCanvas);
        // The third match is pick, the only method whose listing holds the branch if_icmple.
        assertTrue(((EditorCanvas) shown()).editor.lines.items.contains("if_icmple L9"));
    }
}

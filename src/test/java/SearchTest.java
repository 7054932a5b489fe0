/*
 * Tests file search and text search-and-replace in .class files by filling the MIDlet's search
 * forms, confirming them, and reading the result list in sorted order. Setup places matching text
 * files on two disks, e and c, in nested folders, so the scope and depth choices produce different
 * result sets. For the class tests, the compiled Fruit class from this test's own classpath is
 * copied onto the phone. Each copy is later defined with a fresh class loader, to check what
 * string the rewritten file returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search: files by name (main menu 12, 13) and strings in .class files (menu 23). */
public class SearchTest {
    /** Its class file goes onto the phone; its one string is what the search finds and replaces. */
    public static class Fruit {
        public String toString() {
            return "kumquat pie";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Two FIRE presses clear what the first run shows over the panes before the searches.
        Phone.press(MT.mainCanvas, Phone.FIRE, Phone.FIRE);
        Phone.write("/e/s/x1.txt", "a");
        Phone.write("/e/s/sub/x2.txt", "b");
        Phone.write("/c/cc/x3.txt", "c");
    }

    static BrowseState go(String dir) {
        // Searches start from the active pane's folder, so the folder is set and reloaded first.
        BrowseState pane = FileBrowserCanvas.getActivePane();
        pane.directory = dir;
        pane.reload();
        return pane;
    }

    static List<String> results() throws Exception {
        Phone.waitFor(() -> MT.display.getCurrent() instanceof ResultList);
        // Copies the items and sorts them, so the comparisons do not depend on scan order.
        List<String> found = new ArrayList<>(Arrays.asList(FileBrowser.resultList.items.toArray()));
        Collections.sort(found);
        return found;
    }

    static Form form() throws Exception {
        Phone.waitFor(() -> MT.display.getCurrent() instanceof Form);
        return (Form) MT.display.getCurrent();
    }

    /**
     * Scope index 0 is this folder, 1 this disk and 2 all disks; depth 0 includes subfolders and
     * depth 1 does not, as the findsFiles test shows.
     */
    static List<String> findFiles(String name, int where, int depth) throws Exception {
        MT.mainCanvas.handleMenuCommand(12);
        Form f = form();
        ((TextField) f.get(0)).setString(name);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(where, true);
        ((ChoiceGroup) f.get(2)).setSelectedIndex(depth, true);
        Phone.command(0);
        return results();
    }

    /**
     * Case matching is item 0 of the third field; passing false leaves case ignored.
     */
    static List<String> findText(String text, String with, boolean matchCase) throws Exception {
        MT.mainCanvas.handleMenuCommand(23);
        Form f = form();
        ((TextField) f.get(0)).setString(text);
        ((TextField) f.get(1)).setString(with);
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, matchCase);
        Phone.command(0);
        return results();
    }

    static class Loader extends ClassLoader {
        /**
         * A new Loader is made for each run, so the same class name can be defined again after its
         * file is rewritten; a null name lets defineClass take the name from the bytes.
         */
        String run(File file) throws Exception {
            byte[] b = Files.readAllBytes(file.toPath());
            return defineClass(null, b, 0, b.length).getDeclaredConstructor().newInstance().toString();
        }
    }

    static File putClass(String path) throws Exception {
        File f = Phone.file(path);
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each phone path is
        // used only once.
        Files.copy(SearchTest.class.getResourceAsStream("SearchTest$Fruit.class"), f.toPath());
        return f;
    }

    @Test
    public void findsFilesByNameFromFolderDiskOrAllDisks() throws Exception {
        go("/e/s/");
        // Folder scope lists paths relative to the folder, disk scope relative to the disk root,
        // and all-disk scope prefixes the disk name.
        assertEquals(Arrays.asList("sub/x2.txt", "x1.txt"), findFiles("x", 0, 0));
        assertEquals(Arrays.asList("x1.txt"), findFiles("x", 0, 1));
        // Folders match by name as well and are listed with a trailing slash.
        assertEquals(Arrays.asList("sub/"), findFiles("sub", 0, 1));
        assertEquals(Arrays.asList("s/sub/x2.txt", "s/x1.txt"), findFiles("x", 1, 0));
        assertEquals(Arrays.asList("c/cc/x3.txt", "e/s/sub/x2.txt", "e/s/x1.txt"), findFiles("x", 2, 0));
    }

    @Test
    public void keyZeroStopsTheScan() throws Exception {
        File many = Phone.file("/e/many/x").getParentFile();
        // Makes 80 parents d0 to d79 holding 8000 leaves d0 to d7999, so a full scan for "d" would
        // find all 8080 folders.
        for (int i = 0; i < 8000; i++) {
            new File(many, "d" + i / 100 + "/d" + i).mkdirs();
        }
        go("/e/many/");
        MT.mainCanvas.handleMenuCommand(12);
        Form f = form();
        ((TextField) f.get(0)).setString("d");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, true);
        Phone.command(0);
        // The scan is quick here, so the key goes in as soon as the box shows.
        for (long end = System.currentTimeMillis() + 10000; FileBrowserCanvas.messageBox == null
                && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        // Key 0 during the progress box stops the scan, and the results found so far are still
        // listed.
        MT.mainCanvas.keyPressed('0');
        MT.mainCanvas.keyReleased('0');
        int found = results().size();
        assertTrue(found + " of 8080", found < 8080);
        // Deleting the deepest paths first, in reverse order, is needed because File.delete cannot
        // remove a non-empty folder.
        try (Stream<Path> all = Files.walk(many.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void choosingAResultOpensItsFolderAndTheMenuShowsThemAgain() throws Exception {
        BrowseState pane = go("/e/s/");
        List<String> found = findFiles("x", 0, 0);
        ResultList list = FileBrowser.resultList;
        while (!list.getItem(list.getSelectedIndex()).equals("sub/x2.txt")) {
            Phone.press(list, Phone.DOWN);
        }
        Phone.press(list, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        // Choosing a result opens its folder in the same pane with the file selected.
        assertEquals("/e/s/sub/", pane.directory);
        assertEquals("x2.txt", pane.getSelectedName());
        // Menu command 13 shows the same ResultList object again with the same items.
        MT.mainCanvas.handleMenuCommand(13);
        Phone.waitFor(() -> MT.display.getCurrent() == list);
        assertEquals(found, results());
    }

    @Test
    public void findsTextInClassStringsAnyWordOrMatchingCase() throws Exception {
        putClass("/e/k/Fruit.class");
        Phone.write("/e/k/note.class", "kumquat");
        Phone.write("/e/k/note.txt", "kumquat");
        go("/e/k/");
        // With case ignored, one word of the query matching is enough; note.class and note.txt
        // hold the bare word yet are not listed.
        assertEquals(Arrays.asList("Fruit.class"), findText("zzz KUMQUAT", "", false));
        assertEquals(Arrays.asList(), findText("KUMQUAT", "", true));
        assertEquals(Arrays.asList("Fruit.class"), findText("zzz kumquat", "", true));
    }

    @Test
    public void replacementRewritesEachFileThatStillLoads() throws Exception {
        File fruit = putClass("/e/r/Fruit.class");
        File other = putClass("/e/r/Other.class");
        BrowseState pane = go("/e/r/");
        pane.selectByName("Fruit.class");
        pane.select(0);
        // Only Fruit.class is listed and rewritten, although Other.class holds the same string.
        assertEquals(Arrays.asList("Fruit.class"), findText("kumquat", "quinces", true));
        assertEquals("quinces pie", new Loader().run(fruit));
        assertEquals("kumquat pie", new Loader().run(other));
        assertEquals(Arrays.asList("Fruit.class"), findText("Quinces", "fig", false));
        assertEquals("quinces pie", new Loader().run(fruit));
    }

    @Test
    public void anEmptyTextIsRefused() throws Exception {
        go("/e/k/");
        // Kept so the check below can show that no new result list was made.
        ResultList before = FileBrowser.resultList;
        MT.mainCanvas.handleMenuCommand(23);
        ((TextField) form().get(0)).setString("");
        Phone.command(0);
        Phone.waitFor(() -> FileBrowserCanvas.messageBox != null);
        assertTrue(MT.display.getCurrent() == MT.mainCanvas && FileBrowser.resultList == before);
        Phone.press(MT.mainCanvas, Phone.FIRE);
        assertTrue(FileBrowserCanvas.messageBox == null);
    }
}

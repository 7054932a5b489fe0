import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

/**
 * One pane: the folder (or the folder inside an archive) it lists, its rows, its cursor and its
 * marks. Listings are kept in a static cache of 200 slots, keyed by path.
 */
public final class BrowseState {
    /**
     * Two paths in one slot replace each other, so a hit needs the stored key to match.
     */
    public static String[] keyCache = new String[200];
    public static String[][] textCache = new String[200][];
    private final boolean left;
    // "/" lists the roots; otherwise a folder such as "/e/dir/".
    public String directory = "/";
    // "..." first below the roots; folders end in "/".
    public String[] entries = new String[0];
    // The cursor's row on screen and the first row shown.
    public int cursor = 0;
    public int scrollTop = 0;
    public ArchiveIndex archive;
    public String archiveName;
    public String archivePath = "";
    public int archiveEngine;
    // Full paths of the marked entries.
    private Vector marked = new Vector();

    public BrowseState(boolean left) {
        this.left = left;
    }

    public static int cacheIndex(String path) {
        // Masking the sign bit keeps negative hash codes in 0..199.
        return (path.hashCode() & 0x7fffffff) % 200;
    }

    private String location() {
        // Inside an archive the key covers the archive file and the folder in it, as "/e/dir/" +
        // "a.zip" + "/" + "sub/".
        return archive == null ? directory : directory + archiveName + "/" + archivePath;
    }

    private String[] readListing() {
        Vector names = new Vector();
        if (archive != null) {
            names.addElement("...");
            String[] inside = archive.list(archivePath);
            for (int i = 0; i < inside.length; ++i) {
                names.addElement(inside[i]);
            }
        } else if (directory.equals("/")) {
            // The roots get no "..." row above them.
            for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements(); ) {
                names.addElement(roots.nextElement());
            }
        } else {
            names.addElement("...");
            try {
                FileConnection fc = FileStore.openConnection(directory);
                for (Enumeration list = fc.list("*", true); list.hasMoreElements(); ) {
                    names.addElement(list.nextElement());
                }
                fc.close();
            } catch (IOException e) {
                // A folder that cannot be read lists only "...", the way back.
            }
        }
        String[] listing = new String[names.size()];
        names.copyInto(listing);
        // Sort order 3 sorts with this pane in hand; other orders sort the names alone.
        return AppConfig.sortOrder == 3 ? PathNormalizer.sortForPane(listing, this) : PathNormalizer.sort(listing);
    }

    /**
     * Reads the listing again and stores it in the cache.
     */
    public final void reload() {
        entries = readListing();
        // The cache holds this very array, so changing entries in place changes the cached listing
        // too.
        int slot = cacheIndex(location());
        keyCache[slot] = location();
        textCache[slot] = entries;
        rebuild();
    }

    /**
     * Takes the listing from the cache, or reads it when it is not there.
     */
    public final void refresh() {
        int slot = cacheIndex(location());
        // The key check tells this path apart from another one sharing the slot.
        if (location().equals(keyCache[slot]) && textCache[slot] != null) {
            entries = textCache[slot];
            rebuild();
        } else {
            reload();
        }
    }

    /**
     * Lays the rows out again, for a new listing or a new font.
     */
    public final void rebuild() {
        if (entries.length == 0) {
            cursor = scrollTop = 0;
            return;
        }
        // The absolute row, clamped to a shorter listing, is kept across a reload.
        int index = Math.min(scrollTop + cursor, entries.length - 1);
        // A shorter list fills the screen again: with 30 rows and 10 on screen, scrollTop 25
        // becomes 20.
        scrollTop = Math.max(0, Math.min(scrollTop, entries.length - AppConfig.lineCount));
        show(index);
    }

    // Puts row index on screen, scrolling as little as needed.
    private void show(int index) {
        if (index < scrollTop) {
            scrollTop = index;
        } else if (index >= scrollTop + AppConfig.lineCount) {
            // Brings the row onto the bottom line.
            scrollTop = index - AppConfig.lineCount + 1;
        }
        cursor = index - scrollTop;
    }

    public final void moveUp() {
        if (entries.length > 0) {
            // Moving up from the first row wraps to the last.
            show(scrollTop + cursor == 0 ? entries.length - 1 : scrollTop + cursor - 1);
        }
    }

    public final void moveDown() {
        if (entries.length > 0) {
            show(scrollTop + cursor == entries.length - 1 ? 0 : scrollTop + cursor + 1);
        }
    }

    // The first press goes to the top row, the next ones a page up.
    public final void pageUp() {
        if (cursor != 0) {
            cursor = 0;
        } else {
            // Only scrollTop moves; the cursor stays on screen row 0.
            scrollTop = Math.max(0, scrollTop - AppConfig.lineCount);
        }
    }

    // The first press goes to the bottom row, the next ones a page down.
    public final void pageDown() {
        int rows = AppConfig.lineCount;
        if (entries.length <= rows) {
            // A short list goes to its last row, or to 0 when empty.
            cursor = Math.max(0, entries.length - 1);
        } else if (cursor != rows - 1) {
            cursor = rows - 1;
        } else {
            // The last page stops with the final row on the bottom line.
            scrollTop = Math.min(scrollTop + rows, entries.length - rows);
        }
    }

    /**
     * "..." goes up a level, with the cursor on the folder it left; a folder goes in.
     */
    public final void openSelected() {
        String name = getSelectedName();
        if (name.equals("...")) {
            String left;
            // At the archive's top, "..." leaves the archive, and the cursor lands on the archive
            // file.
            if (archive != null && archivePath.length() == 0) {
                left = archiveName;
                archive = null;
            } else if (archive != null) {
                left = FileStore.fileName(archivePath);
                archivePath = FileStore.parentDir(archivePath);
            } else {
                left = FileStore.fileName(directory);
                directory = FileStore.parentDir(directory);
            }
            // Marks hold full paths of the old location, so they are dropped on leaving.
            marked.removeAllElements();
            refresh();
            // A name not found leaves the cursor where refresh put it.
            selectByName(left);
        } else if (name.endsWith("/")) {
            moveTo(name);
        }
    }

    public final void moveTo(String name) {
        if (archive != null) {
            // Names of folders end in "/", so the paths keep their trailing slash.
            archivePath += name;
        } else {
            directory += name;
        }
        marked.removeAllElements();
        cursor = scrollTop = 0;
        refresh();
    }

    /**
     * 0 toggles the mark on the cursor's entry and moves down, 1 marks all, 2 unmarks all,
     * 3 inverts the marks.
     */
    public final void select(int mode) {
        if (mode == 0) {
            toggle(getSelectedName());
            moveDown();
        } else if (mode == 2) {
            marked.removeAllElements();
        } else {
            for (int i = 0; i < entries.length; ++i) {
                // Mode 1 toggles only unmarked rows, so every row ends up marked.
                if (mode == 3 || !isMarked(entries[i])) {
                    toggle(entries[i]);
                }
            }
        }
    }

    private void toggle(String name) {
        // The way up and the empty name of an empty list cannot be marked.
        if (name.equals("...") || name.length() == 0) {
            return;
        }
        // removeElement tells whether the mark was there; when it was not, it is added.
        if (!marked.removeElement(location() + name)) {
            marked.addElement(location() + name);
        }
    }

    private boolean isMarked(String name) {
        return marked.contains(location() + name);
    }

    public final int getMarkedCount() {
        return markedNames().length;
    }

    public final String[] markedNames() {
        Vector names = new Vector();
        for (int i = 0; i < entries.length; ++i) {
            // Only names in the current listing count, though marks are stored as full paths.
            if (isMarked(entries[i])) {
                names.addElement(entries[i]);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // The marked names, or the selected one when none is marked.
    public final String[] chosenNames() {
        String[] names = markedNames();
        return names.length > 0 ? names : new String[] {getSelectedName()};
    }

    public final String getSelectedName() {
        // Empty for an empty listing.
        return entries.length == 0 ? "" : entries[scrollTop + cursor];
    }

    public final void selectByName(String name) {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].equals(name)) {
                show(i);
                return;
            }
        }
    }

    /**
     * Draws this pane's half of the screen below the title band.
     */
    public final void draw(Graphics g) {
        // The right pane starts after a 1-pixel divider.
        int x = left ? 0 : AppConfig.paneWidth + 1;
        int width = left ? AppConfig.paneWidth : AppConfig.screenWidth - AppConfig.paneWidth - 1;
        int top = AppConfig.lineHeight;
        g.setClip(x, top, width, AppConfig.screenHeight - top);
        g.setColor(AppConfig.palette[5]);
        g.fillRect(x, top, width, AppConfig.screenHeight - top);
        // Only the active pane shows its cursor.
        if (entries.length > 0 && this == FileBrowserCanvas.getActivePane()) {
            int y = AppConfig.rowPitch + cursor * AppConfig.lineHeight;
            GradientUtil.drawThemeGradient(g, x, y, x + width, y + AppConfig.lineHeight - 1);
        }
        // Fewer rows are drawn when the list ends before the screen does.
        int rows = Math.min(AppConfig.lineCount, entries.length - scrollTop);
        for (int i = 0; i < rows; ++i) {
            String name = entries[scrollTop + i];
            // The mark colour wins over the folder colour.
            g.setColor(isMarked(name) ? AppConfig.palette[17] : name.endsWith("/") ? AppConfig.palette[18] : AppConfig.palette[22]);
            g.drawString(name, x + 1, AppConfig.rowPitch + i * AppConfig.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The full clip is restored for the rest of the screen.
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    }
}

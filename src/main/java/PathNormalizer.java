/*
 * Orders a pane's listing by a key string built per entry. Modes 1 and 2 share an insertion sort
 * over that key. sortForPane separates folders from files, sorts the folders by the name key and
 * orders the files by a size read from the archive or the file system. For any other mode, sort
 * returns the caller's array itself rather than a sorted copy.
 */
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Orders a listing for AppConfig.sortOrder: 1 by name, 2 by extension, 3 by size. "..." stays
 * first and folders come before files.
 */
public final class PathNormalizer {

    public static String[] sort(String[] entries) {
        if (AppConfig.sortOrder != 1 && AppConfig.sortOrder != 2) {
            return entries;
        }
        return sortByKey(entries, AppConfig.sortOrder == 2);
    }

    private static String[] sortByKey(String[] entries, boolean byExtension) {
        String[] sorted = new String[entries.length];
        // The sort runs on a copy, so the caller's array keeps its order.
        System.arraycopy(entries, 0, sorted, 0, entries.length);
        // Insertion sort on the key; equal keys keep their order.
        for (int i = 1; i < sorted.length; ++i) {
            String item = sorted[i];
            String key = sortKey(item, byExtension);
            int j = i - 1;
            while (j >= 0 && sortKey(sorted[j], byExtension).compareTo(key) > 0) {
                sorted[j + 1] = sorted[j];
                --j;
            }
            sorted[j + 1] = item;
        }
        return sorted;
    }

    // The key puts "..." first, folders next, then files; mode 2 compares the extension first.
    private static String sortKey(String name, boolean byExtension) {
        if (name.equals("...")) {
            return "0";
        }
        String lower = name.toLowerCase();
        if (name.endsWith("/")) {
            return "1" + lower;
        }
        // The leading "0", "1" or "2" puts "..." before every folder and folders before every
        // file, whatever the names are. In mode 2 the extension comes before "/" and the full
        // name, so names only break ties between equal extensions.
        return byExtension ? "2" + FileStore.getExtension(lower) + "/" + lower : "2" + lower;
    }

    /**
     * Mode 3: folders by name, then files from the smallest to the largest in the pane's folder.
     */
    public static String[] sortForPane(String[] entries, BrowseState pane) {
        Vector folders = new Vector();
        Vector files = new Vector();
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].equals("...") || entries[i].endsWith("/")) {
                folders.addElement(entries[i]);
            } else {
                // Sizes above Integer.MAX_VALUE are clamped to it because PrioritizedItem takes an
                // int. A file whose size cannot be read counts as 0.
                files.addElement(new PrioritizedItem(entries[i], (int) Math.min(sizeOf(pane, entries[i]), Integer.MAX_VALUE)));
            }
        }
        String[] folderNames = new String[folders.size()];
        folders.copyInto(folderNames);
        // Folders use the plain name key, so "..." keeps index 0 ahead of the other folders.
        folderNames = sortByKey(folderNames, false);
        String[] result = new String[entries.length];
        System.arraycopy(folderNames, 0, result, 0, folderNames.length);
        if (files.size() > 0) {
            PrioritizedItem[] items = new PrioritizedItem[files.size()];
            files.copyInto(items);
            // File names fill the slots after every folder, in the order namesByPriority returns
            // them.
            Vector names = PrioritizedItem.namesByPriority(items);
            for (int i = 0; i < items.length; ++i) {
                result[folderNames.length + i] = (String) names.elementAt(i);
            }
        }
        return result;
    }

    /**
     * In an archive pane the size comes from the archive at archivePath plus name. Otherwise the
     * file is opened, measured and closed, and any exception gives 0.
     */
    private static long sizeOf(BrowseState pane, String name) {
        if (pane.archive != null) {
            return pane.archive.getSize(pane.archivePath + name);
        }
        try {
            FileConnection fc = FileStore.openConnection(pane.directory + name);
            long size = fc.fileSize();
            fc.close();
            return size;
        } catch (Exception e) {
            return 0;
        }
    }
}

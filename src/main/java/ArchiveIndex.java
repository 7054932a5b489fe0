import java.util.Vector;

/**
 * The entries of one archive, listed folder by folder as a pane shows them.
 */
final class ArchiveIndex {
    final ArchiveEntry[] entries;

    ArchiveIndex(ArchiveEntry[] entries) {
        this.entries = entries;
    }

    /**
     * The names in one folder of the archive ("" is its top, else "sub/"), sub-folders ending in
     * "/"; a folder without an entry of its own shows through the names inside it.
     */
    String[] list(String folder) {
        Vector names = new Vector();
        for (int i = 0; i < entries.length; ++i) {
            String name = entries[i].name;
            // The name must be strictly longer, so the folder's own entry is not listed inside
            // itself.
            if (name.length() > folder.length() && name.startsWith(folder)) {
                String rest = name.substring(folder.length());
                int slash = rest.indexOf('/');
                if (slash != -1) {
                    // Only the first level is kept, with its slash: "sub/x/a.txt" listed under ""
                    // gives "sub/".
                    rest = rest.substring(0, slash + 1);
                }
                // Many entries under one sub-folder still give it one row.
                if (!names.contains(rest)) {
                    names.addElement(rest);
                }
            }
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        return list;
    }

    /**
     * Names must match exactly, so a folder is found only with its trailing slash.
     */
    ArchiveEntry find(String path) {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].name.equals(path)) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Gives 0 both for a missing entry and for an empty one.
     */
    int getSize(String path) {
        ArchiveEntry e = find(path);
        return e == null ? 0 : e.size;
    }

    int getCompressedSize(String path) {
        ArchiveEntry e = find(path);
        return e == null ? 0 : e.compressedSize;
    }

    // The entries that names of the folder stand for: a file itself, a folder with all inside it.
    ArchiveEntry[] select(String folder, String[] names) {
        Vector found = new Vector();
        for (int i = 0; i < entries.length; ++i) {
            for (int j = 0; j < names.length; ++j) {
                String path = folder + names[j];
                // A folder name also matches its own entry, since it starts with itself.
                if (entries[i].name.equals(path) || path.endsWith("/") && entries[i].name.startsWith(path)) {
                    found.addElement(entries[i]);
                    // The break keeps an entry from being added twice when several names cover it.
                    break;
                }
            }
        }
        ArchiveEntry[] list = new ArchiveEntry[found.size()];
        found.copyInto(list);
        return list;
    }
}

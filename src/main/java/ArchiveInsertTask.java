import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Adds the marked files of a folder pane, or the selected one, folders with their contents, to
 * the archive open in the other pane, at its archivePath.
 */
final class ArchiveInsertTask implements Runnable {
    private final BrowseState from;
    private final BrowseState to;

    // State 5 in a folder pane: from the active pane into the other one.
    ArchiveInsertTask() {
        this(FileBrowserCanvas.getActivePane(), FileBrowserCanvas.getInactivePane());
    }

    ArchiveInsertTask(BrowseState from, BrowseState to) {
        this.from = from;
        this.to = to;
        // The constructor starts the work on its own thread.
        new Thread(this).start();
    }

    public final void run() {
        try {
            ZipArchive.begin(AppConfig.strings[40]);
            pack(from, to.directory + to.archiveName, to.archivePath);
            // end runs on success and on failure, with null or the error text.
            ZipArchive.end(null);
        } catch (Exception e) {
            ZipArchive.end(e.toString());
        }
    }

    // Puts the chosen files of the folder pane into the ZIP at zipPath (made when missing) under prefix.
    static void pack(BrowseState pane, String zipPath, String prefix) throws IOException {
        Vector names = new Vector();
        Vector sources = new Vector();
        String[] chosen = pane.chosenNames();
        for (int i = 0; i < chosen.length; ++i) {
            collect(pane.directory, chosen[i], prefix, names, sources);
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        // Sources here are path strings; the editor passes byte arrays through the same parameter.
        Object[] paths = new Object[list.length];
        sources.copyInto(paths);
        ZipArchive.write(zipPath, list, paths, null);
    }

    private static void collect(String dir, String name, String prefix, Vector names, Vector sources) throws IOException {
        // A folder goes in as an entry of its own, ahead of its contents.
        names.addElement(prefix + name);
        sources.addElement(dir + name);
        if (name.endsWith("/")) {
            Vector inside = new Vector();
            FileConnection fc = FileStore.openForRead(dir + name);
            // With true the listing includes hidden files, and folder names end in "/".
            for (Enumeration list = fc.list("*", true); list.hasMoreElements(); ) {
                inside.addElement(list.nextElement());
            }
            // The listing is copied out so the connection is closed before recursing.
            fc.close();
            for (int i = 0; i < inside.size(); ++i) {
                // Names nest under dir: "a/" then "a/b.txt", each placed under prefix.
                collect(dir, name + inside.elementAt(i), prefix, names, sources);
            }
        }
    }
}

import java.io.IOException;

/**
 * The answer "yes" to extracting (state 7, the other pane a folder): writes the marked entries of
 * the active pane's archive, or the selected one, folders with their contents, into the other
 * pane's folder.
 */
final class DeleteConfirm implements Runnable {
    DeleteConfirm() {
        new Thread(this).start();
    }

    public final void run() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        try {
            ZipArchive.begin(AppConfig.strings[41]);
            FileStore zip = new FileStore(false);
            zip.open(pane.directory + pane.archiveName);
            // Names lose the archive folder's prefix: with "a/" as the prefix, "a/b/c.txt" goes to
            // dir + "b/c.txt".
            extract(zip, zip.index.select(pane.archivePath, pane.chosenNames()), pane.archivePath.length(),
                FileBrowserCanvas.getInactivePane().directory);
            ZipArchive.end(null);
        } catch (Exception e) {
            ZipArchive.end(e.toString());
        }
    }

    // Writes the entries into dir under their names less the first strip characters, making the
    // folders on their way.
    static void extract(FileStore zip, ArchiveEntry[] list, int strip, String dir) throws IOException {
        for (int i = 0; i < list.length; ++i) {
            // Progress shows the full name inside the archive, before any work on the entry.
            ZipArchive.progress(list[i].name);
            String path = list[i].name.substring(strip);
            // Each parent is made in order, shallowest first, so every folder exists before the
            // next one in. A folder entry "b/c/" makes "b/" and "b/c/".
            for (int slash = path.indexOf('/'); slash != -1; slash = path.indexOf('/', slash + 1)) {
                FileStore.makeDirectory(dir + path.substring(0, slash + 1));
            }
            // Folder entries have no bytes. Making them in the loop above is enough.
            if (!path.endsWith("/")) {
                FileStore.writeFile(dir + path, zip.read(list[i].name));
            }
        }
    }
}

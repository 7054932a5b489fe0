/**
 * The answer "yes" to deleting in an archive (state 8): the marked entries, or the selected one,
 * folders with their contents, leave the archive, which is written anew.
 */
final class RenameDialog implements Runnable {
    RenameDialog() {
        new Thread(this).start();
    }

    public final void run() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        try {
            ZipArchive.begin(AppConfig.strings[43]);
            // Expands the chosen names under archivePath to archive entries, folders with their
            // contents.
            ArchiveEntry[] list = pane.archive.select(pane.archivePath, pane.chosenNames());
            String[] names = new String[list.length];
            for (int i = 0; i < list.length; ++i) {
                names[i] = list[i].name;
            }
            // Each name is paired with a null slot of the parallel array; the file at directory +
            // archiveName is written anew.
            ZipArchive.write(pane.directory + pane.archiveName, names, new Object[names.length], null);
            ZipArchive.end(null);
        } catch (Exception e) {
            // end() with a text reports a failure, with null a success.
            ZipArchive.end(e.toString());
        }
    }
}

/**
 * The answer "yes" to copying between archives (state 7, the other pane an archive): the marked
 * entries of the active pane's archive, or the selected one, go into the other pane's archive at
 * its archivePath, their packed bytes copied as they are.
 */
final class CopyConfirm implements Runnable {
    CopyConfirm() {
        // Making the object starts the copy at once, on its own thread, so the confirming key
        // press returns straight away.
        new Thread(this).start();
    }

    public final void run() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        BrowseState other = FileBrowserCanvas.getInactivePane();
        try {
            ZipArchive.begin(AppConfig.strings[40]);
            FileStore from = new FileStore(false);
            from.open(pane.directory + pane.archiveName);
            ArchiveEntry[] list = from.index.select(pane.archivePath, pane.chosenNames());
            String[] names = new String[list.length];
            for (int i = 0; i < list.length; ++i) {
                // Every chosen name starts with pane.archivePath, which is swapped for the target
                // folder: "a/" to "x/" turns "a/b/c.txt" into "x/b/c.txt".
                names[i] = other.archivePath + list[i].name.substring(pane.archivePath.length());
            }
            ZipArchive.write(other.directory + other.archiveName, names, list, from);
            ZipArchive.end(null);
        } catch (Exception e) {
            // Any failure, a missing entry included, ends the progress with its message.
            ZipArchive.end(e.toString());
        }
    }
}

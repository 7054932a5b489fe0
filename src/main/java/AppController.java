/**
 * Opens a text in the editor and saves or closes it. The no-argument constructor opens the active
 * pane's selected file (or archive entry), decoded with the encoding chosen in the main menu.
 */
class AppController {
    // The pane the file came from.
    BrowseState owner = FileBrowserCanvas.getActivePane();
    EditorCanvas canvas;
    private String name;

    AppController() {
        name = owner.getSelectedName();
        try {
            byte[] data;
            if (owner.archive == null) {
                data = FileStore.readFile(owner.directory + name);
            } else {
                FileStore zip = new FileStore(false);
                // The archive is closed even when reading the entry fails.
                try {
                    zip.open(owner.directory + owner.archiveName);
                    data = zip.read(owner.archivePath + name);
                } finally {
                    zip.close();
                }
            }
            open(new String(data, StatusBar.encoding));
            // The editor keeps the encoding that decoded its text.
            canvas.encoding = StatusBar.encoding;
        } catch (Exception e) {
            // A file that cannot be read or decoded shows its error over the panes, and canvas
            // stays null.
            FileBrowserCanvas.messageBox = new TextPanel(e.toString(), true);
            FileBrowserCanvas.state = 0;
        }
    }

    // Shows text in the editor, with no file behind it.
    protected AppController(String text) {
        open(text);
    }

    private void open(String text) {
        canvas = new EditorCanvas(text, this);
        MT.display.setCurrent(canvas);
    }

    // 0 saves (then closes when the exit question asked for it), 3 closes.
    void perform(int action) {
        if (action == 3) {
            // Closing goes back to the panes and has them redrawn in full.
            FileBrowserCanvas.needsRepaint = true;
            MT.display.setCurrent(MT.mainCanvas);
            MT.mainCanvas.repaint();
            return;
        }
        try {
            if (owner.archive == null) {
                FileStore.writeFile(owner.directory + name, canvas.getTextBytes());
            } else {
                // The entry is written anew into the archive, whose index is then read again.
                ZipArchive.write(owner.directory + owner.archiveName, new String[] {owner.archivePath + name}, new Object[] {canvas.getTextBytes()}, null);
                // Opening the archive again reads its new index, and reload lists the folder from
                // it.
                FileBrowserCanvas.openFile(owner, owner.archiveName);
                owner.reload();
            }
            // Cleared only after the write has gone through.
            canvas.modified = false;
            if (canvas.closeAfterSave) {
                perform(3);
                return;
            }
            canvas.message = new TextPanel(AppConfig.strings[141]);
        } catch (Exception e) {
            canvas.message = new TextPanel(AppConfig.strings[142] + "\n" + e.toString(), true);
            // A failed save drops a pending close, so the unsaved text stays open.
            canvas.closeAfterSave = false;
            canvas.confirmMode = 0;
        }
        // Success and failure both show their message as a dialog over the text.
        canvas.showingDialog = true;
        canvas.repaint();
    }
}

import java.io.IOException;

/**
 * Passes the marked .class files, or the file under the cursor, through BackupWriter into a prev/
 * subfolder, then opens that folder.
 */
final class CleanupTask implements Runnable {
	public final void run() {
		BrowseState leftPane = FileBrowserCanvas.getActivePane();
		BrowseState rightPane = FileBrowserCanvas.getInactivePane();
		// Drops any cached listing of prev/ so it is read again once new files are written there.
		int idx = BrowseState.cacheIndex(leftPane.directory + "prev/");
		if (BrowseState.keyCache[idx] != null && BrowseState.keyCache[idx].equals(leftPane.directory + "prev/")) {
			BrowseState.keyCache[idx] = null;
			BrowseState.textCache[idx] = null;
		}
		FileBrowserCanvas.confirmed = false;
		FileBrowserCanvas.messageBox = new TextPanel("Готово...\n");
		FileBrowserCanvas.state = 2;
		MT.mainCanvas.repaint();
		try {
			// An error here is ignored; if the folder is missing, each backup reports its own
			// write error.
			FileStore.makeDirectory(leftPane.directory + "prev/");
		} catch (IOException ex) {
			// ignored
		}
		if (leftPane.getMarkedCount() != 0) {
			// Process each marked .class file into prev/
			String[] fileList = leftPane.markedNames();
			for (int k = 0; k < fileList.length; k++) {
				if (!fileList[k].toLowerCase().endsWith(".class")) {
					continue;
				}
				FileBrowserCanvas.messageBox.setText("Обработка\n" + fileList[k] + "\n0: Отмена");
				MT.mainCanvas.repaint();
				// Cancel is checked once per file before processing, so the file being processed
				// finishes first.
				if (FileBrowserCanvas.confirmed) {
					break;
				}
				// The first failure stops the loop and shows that file's error; files already
				// written stay in prev/.
				if (!BackupWriter.backupFile(leftPane.directory + fileList[k])) {
					leftPane.reload();
					FileBrowserCanvas.state = 0;
					FileBrowserCanvas.messageBox = new TextPanel("Не удалось\n" + fileList[k] + "\n" + BackupWriter.lastError, true);
					MT.mainCanvas.repaint();
					return;
				}
			}
			FileBrowserCanvas.messageBox = null;
			leftPane.reload();
			leftPane.moveTo("prev/");
		} else {
			FileBrowserCanvas.messageBox.setText("Обработка\n" + leftPane.getSelectedName());
			MT.mainCanvas.repaint();
			if (BackupWriter.backupFile(leftPane.directory + leftPane.getSelectedName())) {
				leftPane.reload();
				leftPane.moveTo("prev/");
				FileBrowserCanvas.messageBox = null;
				MT.mainCanvas.repaint();
			} else {
				FileBrowserCanvas.state = 0;
				FileBrowserCanvas.messageBox = new TextPanel("Не удалось\n" + leftPane.getSelectedName() + "\n" + BackupWriter.lastError, true);
			}
		}
		// When the other pane shows the same plain folder it takes over this pane's entries and is
		// reset to the top.
		if (rightPane.archive == null && rightPane.directory.equals(leftPane.directory)) {
			rightPane.entries = leftPane.entries;
			rightPane.refresh();
			rightPane.cursor = 0;
			rightPane.scrollTop = 0;
		}
		MT.mainCanvas.repaint();
	}
}

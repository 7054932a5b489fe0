import java.io.IOException;

/**
 * Passes the marked .class files, or the file under the cursor, through BackupWriter into a prev/
 * subfolder, then opens that folder.
 */
final class CleanupTask implements Runnable {
	public final void run() {
		BrowseState leftPane = FileManager.getActivePane();
		BrowseState rightPane = FileManager.getInactivePane();
		// Drops any cached listing of prev/ so it is read again once new files are written there.
		int idx = BrowseState.cacheIndex(leftPane.path + "prev/");
		if (BrowseState.cachedPaths[idx] != null && BrowseState.cachedPaths[idx].equals(leftPane.path + "prev/")) {
			BrowseState.cachedPaths[idx] = null;
			BrowseState.cachedEntries[idx] = null;
		}
		FileManager.confirmed = false;
		FileManager.messageBox = new TextPanel("Готово...\n");
		FileManager.state = 2;
		MT.mainCanvas.repaint();
		try {
			// An error here is ignored; if the folder is missing, each backup reports its own
			// write error.
			FileStore.makeDirectory(leftPane.path + "prev/");
		} catch (IOException ex) {
			// ignored
		}
		if (leftPane.markedCount() != 0) {
			// Process each marked .class file into prev/
			String[] fileList = leftPane.markedNames();
			for (int k = 0; k < fileList.length; k++) {
				if (!fileList[k].toLowerCase().endsWith(".class")) {
					continue;
				}
				FileManager.messageBox.setText("Обработка\n" + fileList[k] + "\n0: Отмена");
				MT.mainCanvas.repaint();
				// Cancel is checked once per file before processing, so the file being processed
				// finishes first.
				if (FileManager.confirmed) {
					break;
				}
				// The first failure stops the loop and shows that file's error; files already
				// written stay in prev/.
				if (!BackupWriter.backupFile(leftPane.path + fileList[k])) {
					leftPane.reload();
					FileManager.state = 0;
					FileManager.messageBox = new TextPanel("Не удалось\n" + fileList[k] + "\n" + BackupWriter.lastError, true);
					MT.mainCanvas.repaint();
					return;
				}
			}
			FileManager.messageBox = null;
			leftPane.reload();
			leftPane.moveTo("prev/");
		} else {
			FileManager.messageBox.setText("Обработка\n" + leftPane.currentName());
			MT.mainCanvas.repaint();
			if (BackupWriter.backupFile(leftPane.path + leftPane.currentName())) {
				leftPane.reload();
				leftPane.moveTo("prev/");
				FileManager.messageBox = null;
				MT.mainCanvas.repaint();
			} else {
				FileManager.state = 0;
				FileManager.messageBox = new TextPanel("Не удалось\n" + leftPane.currentName() + "\n" + BackupWriter.lastError, true);
			}
		}
		// When the other pane shows the same plain folder it takes over this pane's entries and is
		// reset to the top.
		if (rightPane.container == null && rightPane.path.equals(leftPane.path)) {
			rightPane.entries = leftPane.entries;
			rightPane.refresh();
			rightPane.cursor = 0;
			rightPane.scroll = 0;
		}
		MT.mainCanvas.repaint();
	}
}

/*
 * Copies either the marked ".class" files or the single selected entry of the active pane into its
 * "prev/" subfolder through BackupWriter, while showing progress in FileBrowserCanvas.messageBox.
 * When both panes show the same plain folder, the other pane then takes the active pane's entries.
 */
import java.io.IOException;

final class CleanupTask implements Runnable {
	public final void run() {
		BrowseState pane = FileBrowserCanvas.getActivePane();
		BrowseState other = FileBrowserCanvas.getInactivePane();
		// The slot is cleared only when it holds this exact key, since another key can map to the
		// same cacheIndex; this makes the prev/ listing rebuild after new files land there.
		int idx = BrowseState.cacheIndex(pane.directory + "prev/");
		if (BrowseState.keyCache[idx] != null && BrowseState.keyCache[idx].equals(pane.directory + "prev/")) {
			BrowseState.keyCache[idx] = null;
			BrowseState.textCache[idx] = null;
		}
		FileBrowserCanvas.confirmed = false;
		FileBrowserCanvas.messageBox = new TextPanel("Готово...\n");
		FileBrowserCanvas.state = 2;
		MT.mainCanvas.repaint();
		// A failure here is ignored; if the folder is unusable, the write inside backupFile fails
		// and is reported for that file.
		try {
			FileStore.makeDirectory(pane.directory + "prev/");
		} catch (IOException ex) {
			// ignored
		}
		if (pane.getMarkedCount() != 0) {
			// Process each marked .class file into prev/
			String[] fileList = pane.markedNames();
			for (int k = 0; k < fileList.length; k++) {
				if (!fileList[k].toLowerCase().endsWith(".class")) {
					continue;
				}
				FileBrowserCanvas.messageBox.setText("Обработка\n" + fileList[k] + "\n0: Отмена");
				MT.mainCanvas.repaint();
				// confirmed is set to false above and checked after each progress repaint, so
				// setting it stops the batch before the next file; files already written stay.
				if (FileBrowserCanvas.confirmed) {
					break;
				}
				// On the first failure the pane is reloaded so earlier copies show, and the early
				// return also skips the other-pane sync below.
				if (!BackupWriter.backupFile(pane.directory + fileList[k])) {
					pane.reload();
					FileBrowserCanvas.state = 0;
					FileBrowserCanvas.messageBox = new TextPanel("Не удалось\n" + fileList[k] + "\n" + BackupWriter.lastError, true);
					MT.mainCanvas.repaint();
					return;
				}
			}
			FileBrowserCanvas.messageBox = null;
			pane.reload();
			pane.moveTo("prev/");
		} else {
			// With nothing marked, the selected entry is processed whatever its extension.
			FileBrowserCanvas.messageBox.setText("Обработка\n" + pane.getSelectedName());
			MT.mainCanvas.repaint();
			if (BackupWriter.backupFile(pane.directory + pane.getSelectedName())) {
				pane.reload();
				pane.moveTo("prev/");
				FileBrowserCanvas.messageBox = null;
				MT.mainCanvas.repaint();
			} else {
				FileBrowserCanvas.state = 0;
				FileBrowserCanvas.messageBox = new TextPanel("Не удалось\n" + pane.getSelectedName() + "\n" + BackupWriter.lastError, true);
			}
		}
		if (other.archive == null && other.directory.equals(pane.directory)) {
			other.entries = pane.entries;
			other.refresh();
			other.cursor = 0;
			other.scrollTop = 0;
		}
		MT.mainCanvas.repaint();
	}
}

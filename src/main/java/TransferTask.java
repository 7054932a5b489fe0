import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Copies (or moves) the marked entries, or the selected one, of the active pane into the other
 * pane's folder, folders with their contents, one FileCopier per file. An existing target asks
 * (state 4): 1 overwrite, 2 skip, 3 overwrite all, 4 skip all. Key 0 (state 2) cancels.
 */
final class TransferTask implements Runnable, ProgressListener {
    /**
     * Set by FileBrowserCanvas while state is 4; 0 means no answer yet.
     */
    static int choice;
    /**
     * Guards choice during the prompt; resume() notifies on it.
     */
    private static final Object lock = new Object();
    private final boolean copy;
    // 0 asks for each existing target; 3 overwrites and 4 skips all of them.
    private int answer;
    private String name;
    private String error;
    private boolean done;
    // The copier's own thread, known from its first report; a cancel waits for it to end.
    private Thread worker;

    TransferTask(boolean copy) {
        this.copy = copy;
        new Thread(this).start();
    }

    // FileBrowserCanvas sets choice, then calls this to wake the waiting task.
    static void resume() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void run() {
        BrowseState from = FileBrowserCanvas.getActivePane();
        String[] names = from.chosenNames();
        ZipArchive.begin(AppConfig.strings[copy ? 46 : 48]);
        try {
            // Stops on cancel (confirmed) or at the first error.
            for (int i = 0; i < names.length && !FileBrowserCanvas.confirmed && error == null; ++i) {
                transfer(from.directory, FileBrowserCanvas.getInactivePane().directory, names[i]);
            }
        } catch (Exception e) {
            error = e.toString();
        }
        // name is the last path tried, so the error message names it.
        ZipArchive.end(error == null ? null : name + "\n" + error);
    }

    // Moves or copies fromDir + entry into toDir; a folder ("sub/") goes with its contents.
    private void transfer(String fromDir, String toDir, String entry) throws Exception {
        String source = name = fromDir + entry;
        if (entry.endsWith("/")) {
            // A folder cannot go into itself or below itself: copying "a/" into "a/b/" would never
            // end.
            if (toDir.startsWith(source)) {
                throw new IOException(AppConfig.strings[39]);
            }
            // The target folder is made before its contents.
            FileStore.makeDirectory(toDir + entry);
            FileConnection dir = FileStore.openConnection(source);
            // Hidden entries are included. Child names are relative, so source becomes their
            // fromDir.
            for (Enumeration list = dir.list("*", true); list.hasMoreElements() && !FileBrowserCanvas.confirmed && error == null; ) {
                transfer(source, toDir + entry, (String) list.nextElement());
            }
            // A moved folder goes once it is empty; skipped files keep it.
            if (!copy && !dir.list("*", true).hasMoreElements()) {
                dir.delete();
            }
            dir.close();
            return;
        }
        FileConnection target = FileStore.openConnection(toDir + entry);
        boolean exists = target.exists();
        // Closed before asking, so no connection stays open while waiting for an answer.
        target.close();
        if (exists && answer == 0) {
            synchronized (lock) {
                choice = 0;
                FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[96] + "\n" + toDir + entry + "\n" + AppConfig.strings[97] + "\n"
                    + AppConfig.strings[98] + "\n" + AppConfig.strings[99] + "\n" + AppConfig.strings[100]);
                FileBrowserCanvas.state = 4;
                MT.mainCanvas.repaint();
                // Loops so a wakeup without an answer waits again.
                while (choice == 0) {
                    lock.wait();
                }
                FileBrowserCanvas.state = 2;
            }
            // Only 3 and 4 are remembered; 1 and 2 apply to this file alone.
            if (choice > 2) {
                answer = choice;
            }
        }
        // Skipped when every target is skipped or this one was.
        if (exists && (answer == 4 || answer == 0 && choice == 2)) {
            return;
        }
        show(0);
        // Reset per file, since one task copies many files.
        done = false;
        worker = null;
        FileCopier copier = new FileCopier(source, toDir + entry, copy, this);
        synchronized (this) {
            // A cancel waits for the copier's first report, so its thread is known and joined.
            while (!done && !(FileBrowserCanvas.confirmed && worker != null)) {
                // Wakes every 100 ms to see a cancel even without a report.
                wait(100);
            }
            if (FileBrowserCanvas.confirmed) {
                // Cancels under the lock once the worker is known, so the join below waits for it.
                copier.cancel();
            }
        }
        // worker stays null if the copier never reported, and then nothing is joined.
        if (worker != null) {
            worker.join();
        }
    }

    private void show(int percent) {
        FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[copy ? 46 : 48] + "\n" + name + "\n" + percent + "%\n" + AppConfig.strings[68]);
        MT.mainCanvas.repaint();
    }

    /**
     * The first report tells which thread copies; 100 ends the wait.
     */
    public final synchronized void onProgress(int percent) {
        worker = Thread.currentThread();
        show(percent);
        done = percent == 100;
        notifyAll();
    }

    /**
     * An error also ends the wait and stops the remaining entries.
     */
    public final synchronized void onError(String text) {
        error = text;
        done = true;
        notifyAll();
    }
}

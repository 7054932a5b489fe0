/*
 * Copies one file to a target path on a thread that the constructor starts. The bytes go first
 * into a sibling temporary file whose name is the target path plus ".mt_bak", and that file is
 * renamed to the target name only once every byte is written. The ProgressListener receives
 * progress and errors on that thread. cancel sets a volatile flag that the copy loop polls around
 * each chunk read; on cancel the temporary file is deleted and the listener hears nothing more.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileCopier implements Runnable {

    private String sourcePath;
    private String targetPath;
    private boolean keepSource;
    private ProgressListener listener;
    /**
     * Volatile because cancel runs on a different thread from run, and the copy loop must see the
     * change.
     */
    private volatile boolean cancelled;

    public final void cancel() {
        cancelled = true;
    }

    public FileCopier(String sourcePath, String targetPath, boolean keepSource, ProgressListener listener) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.keepSource = keepSource;
        this.listener = listener;
        this.cancelled = false;
        // The copy starts before the constructor returns, so the caller keeps the instance only to
        // call cancel.
        new Thread(this).start();
    }

    public final void run() {
        FileConnection tempTarget = null, source = null, target = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            // A temporary file left over from an earlier copy is deleted and recreated, unless it
            // is a directory or not writable; in that case the copy stops before the source is
            // even opened.
            if ((tempTarget = FileStore.openForWrite(targetPath + ".mt_bak")).exists()) {
                if (tempTarget.isDirectory() || !tempTarget.canWrite()) {
                    tempTarget.close();
                    listener.onError("File create failed");
                    return;
                }
                tempTarget.delete();
            }
            tempTarget.create();

            // The source must be a readable plain file; on failure, the temporary file just
            // created is removed.
            if ((source = FileStore.openForRead(sourcePath)).isDirectory() || !source.canRead()) {
                tempTarget.delete();
                tempTarget.close();
                source.close();
                listener.onError("File read failed");
                return;
            }

            // This parses as (exists and not writable) or directory, so a target that does not
            // exist yet passes the check.
            if ((target = FileStore.openForWrite(targetPath)).exists() && !target.canWrite() || target.isDirectory()) {
                tempTarget.delete();
                tempTarget.close();
                source.close();
                target.close();
                listener.onError("File write failed");
                return;
            }

            out = tempTarget.openDataOutputStream();
            long fileSize = source.fileSize();
            in = source.openDataInputStream();

            // With 100 KB chunks, a 250000-byte file gives fullChunks 2 and remainder 45200.
            int chunkSize = 102400;
            int fullChunks = (int) (fileSize / chunkSize);
            int remainder = (int) (fileSize % chunkSize);

            listener.onProgress(0);

            if (fullChunks > 0) {
                for (int i = 0; i < fullChunks; i++) {
                    if (this.cancelled) {
                        tempTarget.delete();
                        in.close();
                        out.close();
                        target.close();
                        tempTarget.close();
                        source.close();
                        return;
                    }

                    byte[] buffer = new byte[chunkSize];
                    in.readFully(buffer, 0, chunkSize);

                    if (this.cancelled) {
                        tempTarget.delete();
                        in.close();
                        out.close();
                        target.close();
                        tempTarget.close();
                        source.close();
                        return;
                    }

                    out.write(buffer);
                    out.flush();
                    // Dividing by fullChunks + 1 keeps the loop below 100; with 2 chunks it
                    // reports 0 and then 33, then 99 before the remainder is written, and 100 at
                    // the end.
                    listener.onProgress(100 * i / (fullChunks + 1));
                }
            }

            if (remainder > 0) {
                byte[] remainderBuffer = new byte[remainder];

                if (this.cancelled) {
                    tempTarget.delete();
                    in.close();
                    out.close();
                    target.close();
                    tempTarget.close();
                    source.close();
                    return;
                }

                in.readFully(remainderBuffer, 0, remainder);
                listener.onProgress(99);
                out.write(remainderBuffer);
                out.flush();
            }

            in.close();
            out.close();

            // The old target is removed only after the temporary copy is complete, so any failure
            // before this point leaves it intact.
            if (target.exists()) {
                target.delete();
            }

            target.close();

            // FileConnection.rename takes a bare name in the same directory, so only the text
            // after the last '/' is passed; "dir/sub/a.txt" gives "a.txt".
            String finalName = targetPath.substring(targetPath.lastIndexOf('/') + 1, targetPath.length());
            tempTarget.rename(finalName);
            tempTarget.close();

            // With keepSource false, this is a move; the source goes only once the target is in place.
            if (!keepSource) {
                source.delete();
            }

            source.close();

        } catch (Exception e) {
            // After reporting the error, run still falls through to onProgress(100).
            listener.onError(e.toString());
            // Closes what is still open, in the order it was opened; the first one not opened ends it.
            try {
                tempTarget.close();
                source.close();
                target.close();
                out.close();
                in.close();
            } catch (Exception x) {
            }
        }

        // Reached after success or after the catch; the early error returns and cancellation skip
        // it.
        listener.onProgress(100);
    }
}

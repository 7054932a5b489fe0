import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File helpers on JSR-75 paths such as "/e/dir/name" (the URL is "file://" + path).
 */
public final class FileStore {

    // Placeholder of the archive side until its issue is done.
    public FileStore(boolean unused) {
    }

    public final void open(String zipPath) throws IOException {
        throw new IOException("not done");
    }

    public final byte[] read(String entryPath) throws IOException {
        throw new IOException("not done");
    }

    public final void close() {
    }

    public static FileConnection openConnection(String path) throws IOException {
        return (FileConnection) Connector.open("file://" + path);
    }

    public static FileConnection openForRead(String path) throws IOException {
        return (FileConnection) Connector.open("file://" + path, Connector.READ);
    }

    public static FileConnection openForWrite(String path) throws IOException {
        return (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
    }

    public static byte[] readFile(String path) throws IOException {
        FileConnection fc = openForRead(path);
        try {
            InputStream in = fc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            fc.close();
        }
    }

    /**
     * Creates the file, or empties it when it exists, and writes data.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        FileConnection fc = openForWrite(path);
        try {
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            out.write(data);
            out.close();
        } finally {
            fc.close();
        }
    }

    public static void makeDirectory(String path) throws IOException {
        FileConnection fc = openForWrite(path);
        try {
            if (!fc.exists()) {
                fc.mkdir();
            }
        } finally {
            fc.close();
        }
    }

    // "/e/dir/a.txt" and "/e/dir/sub/" both give their folder, "/e/dir/".
    public static String parentDir(String path) {
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    public static String fileName(String path) {
        return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
    }

    // ".jpg" for "a.b.jpg"; "" without a dot.
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot);
    }

    // "512B", "1.5K", "2.0M", "1.2G", with one decimal.
    public static String formatBytes(long bytes) {
        String[] units = {"B", "K", "M", "G"};
        int unit = 0;
        long scaled = bytes * 10;
        while (scaled >= 10240 && unit < units.length - 1) {
            scaled /= 1024;
            ++unit;
        }
        if (unit == 0) {
            return bytes + "B";
        }
        return scaled / 10 + "." + scaled % 10 + units[unit];
    }
}

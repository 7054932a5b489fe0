import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * File helpers on JSR-75 paths such as "/e/dir/name" (the URL is "file://" + path).
 */
public final class FileStore {

    // The archive side: one ZIP, opened with open(), its entries read whole with read().
    private String url;
    ArchiveIndex index;

    public FileStore(boolean unused) {
    }

    // Reads the entries of the ZIP at zipPath ("/e/x.zip"): the central directory, else the local headers.
    public final void open(String zipPath) throws IOException {
        // Kept for raw(), which reads entry bytes from this file.
        url = "file://" + zipPath;
        ArchiveEntry[] entries;
        try {
            entries = ArchiveReader.read(url);
        } catch (IOException e) {
            // If the central directory can't be read, the entries come from a scan of the local
            // headers.
            entries = ZipArchive.read(url);
        }
        index = new ArchiveIndex(entries);
    }

    // The bytes of the entry ("sub/a.txt"), inflated when it is deflated.
    public final byte[] read(String entryPath) throws IOException {
        ArchiveEntry e = index.find(entryPath);
        if (e == null) {
            throw new IOException("no entry " + entryPath);
        }
        byte[] data = raw(e);
        // Method 0 is stored: the packed bytes are the file.
        if (e.method == 0) {
            return data;
        }
        // nowrap: ZIP holds raw deflate data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        // The output is sized from the entry's recorded size, so a wrong size fails the check
        // below.
        byte[] out = new byte[e.size];
        inflater.setInput(data);
        inflater.setOutput(out);
        int result;
        do {
            result = inflater.inflate(JZlib.Z_NO_FLUSH);
        } while (result == JZlib.Z_OK);
        inflater.end();
        // With the buffer full, the last call may end in Z_BUF_ERROR instead of Z_STREAM_END.
        if (inflater.total_out != e.size) {
            throw new IOException("inflate " + result + " " + entryPath);
        }
        return out;
    }

    // The packed bytes of an entry, as they stand after its local header.
    final byte[] raw(ArchiveEntry e) throws IOException {
        // The local header is 30 bytes, with the name length at 26 and the extra length at 28. The
        // data follows both. The local extra field can differ from the central one, so its length
        // is read here: a 9-byte name and no extra puts the data at offset + 39.
        byte[] head = ArchiveReader.readRange(url, e.offset, 30);
        return ArchiveReader.readRange(url, e.offset + 30 + ArchiveReader.u16(head, 26) + ArchiveReader.u16(head, 28), e.compressedSize);
    }

    public final void close() {
        index = null;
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
            return readAll(fc.openInputStream());
        } finally {
            fc.close();
        }
    }

    // Reads the stream to its end and closes it.
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Creates the file, or empties it when it exists, and writes data.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        FileConnection fc = openForWrite(path);
        try {
            if (fc.exists()) {
                // Truncating first means a shorter write leaves no tail of the old contents.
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
            // An existing folder is left alone, so extract can ask for the same parent again and
            // again.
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
        // The name after the last slash, keeping a folder's own "/": "/e/dir/sub/" gives "sub/".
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
        // The value is carried in tenths to keep one decimal, which is truncated, not rounded.
        // 1536 gives 15360, then 15 after one division: "1.5K". 1535 gives "1.4K". Below 1024 the
        // plain byte count is shown. Sizes beyond G stay in G.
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

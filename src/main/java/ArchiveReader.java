import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Engine "chen": finds the end record at the back of the file and reads the central directory.
 */
final class ArchiveReader {
    static ArchiveEntry[] read(String url) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        int size = (int) fc.fileSize();
        fc.close();
        // The end record (22 bytes) may be followed by a comment of up to 65535 bytes.
        int from = Math.max(0, size - 65557);
        byte[] tail = readRange(url, from, size - from);
        int end = tail.length - 22;
        // The search runs backward from the last place a whole record fits, so the record nearest
        // the end wins.
        while (end >= 0 && u32(tail, end) != 0x06054b50) {
            --end;
        }
        if (end < 0) {
            throw new IOException("no end of central directory");
        }
        ArchiveEntry[] entries = new ArchiveEntry[u16(tail, end + 10)];
        // The central directory's offset is at byte 16 of the end record and its size at byte 12.
        byte[] cd = readRange(url, u32(tail, end + 16), u32(tail, end + 12));
        int p = 0;
        for (int i = 0; i < entries.length; ++i) {
            // Each central header has 46 fixed bytes before its name.
            if (p + 46 > cd.length || u32(cd, p) != 0x02014b50) {
                throw new IOException("bad central header " + i + " at " + p);
            }
            int n = u16(cd, p + 28);
            entries[i] = new ArchiveEntry(new String(cd, p + 46, n, "UTF-8"), u32(cd, p + 24), u32(cd, p + 20),
                u16(cd, p + 10), u32(cd, p + 42), u32(cd, p + 16), u32(cd, p + 12));
            // The next header follows the name, the extra field (length at 30) and the comment
            // (length at 32); a name of 9 and no extra or comment gives 55.
            p += 46 + n + u16(cd, p + 30) + u16(cd, p + 32);
        }
        return entries;
    }

    // length bytes of the file at url, from the offset on.
    static byte[] readRange(String url, int offset, int length) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            DataInputStream in = fc.openDataInputStream();
            byte[] data = new byte[length];
            // skipBytes may stop short, and a short skip counts as a file too small.
            if (in.skipBytes(offset) != offset) {
                throw new IOException("short file");
            }
            in.readFully(data);
            in.close();
            return data;
        } finally {
            fc.close();
        }
    }

    // Little-endian numbers as ZIP stores them.
    static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    static int u32(byte[] b, int p) {
        // Bytes 50 4b 05 06 give 0x06054b50.
        return u16(b, p) | u16(b, p + 2) << 16;
    }
}

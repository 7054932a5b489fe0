import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import com.jcraft.jzlib.CRC32;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * Engine "ZipMe": walks the local headers from the front of the file. Also writes archives anew,
 * and holds the progress box shared by the archive jobs.
 */
final class ZipArchive {
    // Where the last walk stopped: " @offset/length".
    static String lastError = "";
    private static String title;

    static ArchiveEntry[] read(String url) throws IOException {
        lastError = "";
        byte[] z = FileStore.readFile(url.substring("file://".length()));
        Vector list = new Vector();
        int p = 0;
        // 30 is the fixed size of a local header. The walk ends at the first offset without its
        // signature, for example the central directory, so nothing past that point is read.
        while (p + 30 <= z.length && ArchiveReader.u32(z, p) == 0x04034b50) {
            int n = ArchiveReader.u16(z, p + 26);
            // Data starts after the name and the extra field. For example, a header at 0 with a
            // 5-byte name and no extra field puts the data at 35.
            int data = p + 30 + n + ArchiveReader.u16(z, p + 28);
            ArchiveEntry e = new ArchiveEntry(new String(z, p + 30, n, "UTF-8"), ArchiveReader.u32(z, p + 22),
                ArchiveReader.u32(z, p + 18), ArchiveReader.u16(z, p + 8), p, ArchiveReader.u32(z, p + 14), ArchiveReader.u32(z, p + 10));
            if ((ArchiveReader.u16(z, p + 6) & 8) != 0) {
                // Sizes and CRC follow the data, in a descriptor whose size field matches the
                // distance walked.
                int d = data;
                // A data byte run that matches the signature is not enough: its size field must
                // also equal the bytes walked since data.
                while (d + 16 <= z.length && (ArchiveReader.u32(z, d) != 0x08074b50 || ArchiveReader.u32(z, d + 8) != d - data)) {
                    ++d;
                }
                if (d + 16 > z.length) {
                    // No descriptor before the end: the walk stops and keeps the entries read so
                    // far.
                    break;
                }
                e.crc = ArchiveReader.u32(z, d + 4);
                e.compressedSize = d - data;
                e.size = ArchiveReader.u32(z, d + 12);
                p = d + 16;
            } else {
                p = data + e.compressedSize;
            }
            list.addElement(e);
        }
        // Set on success too, so it always says where the walk ended.
        lastError = " @" + p + "/" + z.length;
        if (list.isEmpty()) {
            throw new IOException("no local header");
        }
        ArchiveEntry[] entries = new ArchiveEntry[list.size()];
        list.copyInto(entries);
        return entries;
    }

    /**
     * Writes the archive at zipPath anew through zipPath + ".tmp", then renames it over the old
     * one (made when missing). Entries named in names go; each with a source comes back at the
     * end: a folder (its name ends in "/"), a file path or bytes (deflated here), or an
     * ArchiveEntry of from (its packed bytes copied). Every other entry is copied as it is.
     */
    static void write(String zipPath, String[] names, Object[] sources, FileStore from) throws IOException {
        // Clears a key 0 left over from an earlier job, which would otherwise stop this one at the
        // first entry.
        FileBrowserCanvas.confirmed = false;
        FileConnection fc = FileStore.openConnection(zipPath);
        boolean exists = fc.exists();
        fc.close();
        FileStore old = new FileStore(false);
        if (exists) {
            old.open(zipPath);
        }
        FileConnection tmp = FileStore.openForWrite(zipPath + ".tmp");
        if (tmp.exists()) {
            // A leftover .tmp from a failed run is emptied rather than appended to.
            tmp.truncate(0);
        } else {
            tmp.create();
        }
        OutputStream out = tmp.openOutputStream();
        ByteArrayOutputStream cd = new ByteArrayOutputStream();
        int pos = 0;
        int count = 0;
        try {
            for (int i = 0; exists && i < old.index.entries.length; ++i) {
                ArchiveEntry e = old.index.entries[i];
                if (!contains(names, e.name)) {
                    // Kept entries go first with their packed bytes unchanged. Their offsets come
                    // from pos, not from the old file.
                    pos = put(out, cd, pos, e, old.raw(e));
                    ++count;
                }
            }
            for (int i = 0; i < names.length; ++i) {
                Object source = sources[i];
                if (source instanceof ArchiveEntry) {
                    ArchiveEntry e = (ArchiveEntry) source;
                    // Offset 0 here is unused: put records the real offset in the central header.
                    pos = put(out, cd, pos, new ArchiveEntry(names[i], e.size, e.compressedSize, e.method, 0, e.crc, e.time), from.raw(e));
                } else if (names[i].endsWith("/") && source != null) {
                    pos = put(out, cd, pos, new ArchiveEntry(names[i], 0, 0, 0, 0, 0, dosTime()), new byte[0]);
                } else if (source != null) {
                    byte[] plain = source instanceof String ? FileStore.readFile((String) source) : (byte[]) source;
                    CRC32 crc = new CRC32();
                    crc.update(plain, 0, plain.length);
                    byte[] packed = deflate(plain);
                    pos = put(out, cd, pos, new ArchiveEntry(names[i], plain.length, packed.length, 8, 0, (int) crc.getValue(), dosTime()), packed);
                } else {
                    // A name with no source is only a removal and does not count.
                    continue;
                }
                ++count;
            }
            // End record: disks 0, entry count for this disk and in total, directory size, and
            // directory offset, which is pos, since the directory follows the last entry. Only the
            // low 16 bits of count are written.
            ByteArrayOutputStream end = new ByteArrayOutputStream();
            le(end, 0x06054b50, 4);
            le(end, 0, 4);
            le(end, count, 2);
            le(end, count, 2);
            le(end, cd.size(), 4);
            le(end, pos, 4);
            le(end, 0, 2);
            out.write(cd.toByteArray());
            out.write(end.toByteArray());
            out.close();
        } catch (IOException e) {
            // On failure the .tmp goes, and the old archive stays as it was.
            out.close();
            tmp.delete();
            tmp.close();
            throw e;
        }
        // The old file is deleted so that the rename has a free name. Until the rename, the
        // archive exists only as .tmp.
        if (exists) {
            fc = FileStore.openForWrite(zipPath);
            fc.delete();
            fc.close();
        }
        tmp.rename(FileStore.fileName(zipPath));
        tmp.close();
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Writes the local header and the packed data at pos, adds the central header to cd, and
    // returns the position after them.
    private static int put(OutputStream out, ByteArrayOutputStream cd, int pos, ArchiveEntry e, byte[] data) throws IOException {
        progress(e.name);
        byte[] name = e.name.getBytes("UTF-8");
        ByteArrayOutputStream common = new ByteArrayOutputStream();
        le(common, 20, 2);
        // Bit 11: names are UTF-8.
        le(common, 0x800, 2);
        le(common, e.method, 2);
        le(common, e.time, 4);
        le(common, e.crc, 4);
        le(common, e.compressedSize, 4);
        le(common, e.size, 4);
        le(common, name.length, 2);
        le(common, 0, 2);
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        le(local, 0x04034b50, 4);
        local.write(common.toByteArray(), 0, common.size());
        local.write(name, 0, name.length);
        out.write(local.toByteArray());
        out.write(data);
        le(cd, 0x02014b50, 4);
        // Made by Unix (3), version 2.0, so that other tools read the UTF-8 names as written; the
        // Unix modes go in the high half of the external attributes: rwxr-xr-x folder, rw-r--r-- file.
        le(cd, 3 << 8 | 20, 2);
        cd.write(common.toByteArray(), 0, common.size());
        // Comment length, start disk and internal attributes, all 0.
        cd.write(new byte[6], 0, 6);
        le(cd, (e.name.endsWith("/") ? 040755 : 0100644) << 16, 4);
        le(cd, pos, 4);
        cd.write(name, 0, name.length);
        // For example, name "a.txt" (5 bytes) and 10 data bytes move pos by 30 + 5 + 10 = 45.
        return pos + local.size() + data.length;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; ++i) {
            // write(int) keeps only the low 8 bits, so this emits little-endian bytes.
            out.write(value >> 8 * i);
        }
    }

    private static byte[] deflate(byte[] plain) throws IOException {
        // nowrap: raw deflate without the zlib header and trailer, as ZIP method 8 stores it.
        Deflater deflater = new Deflater(JZlib.Z_DEFAULT_COMPRESSION, true);
        deflater.setInput(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int result;
        do {
            deflater.setOutput(buffer);
            result = deflater.deflate(JZlib.Z_FINISH);
            out.write(buffer, 0, buffer.length - deflater.avail_out);
        } while (result == JZlib.Z_OK);
        deflater.end();
        if (result != JZlib.Z_STREAM_END) {
            throw new IOException("deflate " + result);
        }
        return out.toByteArray();
    }

    // The time now as ZIP keeps it: the DOS date in the high half, the time in the low one.
    private static int dosTime() {
        Calendar c = Calendar.getInstance();
        // Years count from 1980 and Calendar months from 0. Seconds are halved because the DOS
        // field holds 2-second steps.
        return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
            | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    // Shows the progress box of a long job: state 2, where key 0 sets confirmed.
    static void begin(String text) {
        title = text;
        FileBrowserCanvas.confirmed = false;
        FileBrowserCanvas.dialog = null;
        FileBrowserCanvas.messageBox = new TextPanel(text, true);
        FileBrowserCanvas.state = 2;
        MT.mainCanvas.repaint();
    }

    // Names the entry being done; stops the job once key 0 was pressed.
    static void progress(String name) throws IOException {
        if (FileBrowserCanvas.confirmed) {
            throw new IOException("cancelled");
        }
        if (FileBrowserCanvas.messageBox != null) {
            FileBrowserCanvas.messageBox.setText(title + "\n" + name + "\n" + AppConfig.strings[68]);
            MT.mainCanvas.repaint();
        }
    }

    /**
     * Ends a job: drops the cached listings, reads both panes again (an archive open in a pane
     * is opened anew) and shows the error, unless the job was cancelled.
     */
    static void end(String error) {
        // Listings cached before the job may show files that no longer exist.
        BrowseState.keyCache = new String[200];
        BrowseState.textCache = new String[200][];
        BrowseState[] panes = {FileBrowserCanvas.leftPane, FileBrowserCanvas.rightPane};
        for (int i = 0; i < panes.length; ++i) {
            if (panes[i].archive != null) {
                // Reopened so that the pane reads the rewritten archive, not the index of the old
                // one.
                FileBrowserCanvas.openFile(panes[i], panes[i].archiveName);
            }
            panes[i].select(2);
            panes[i].reload();
        }
        FileBrowserCanvas.dialog = null;
        // A cancelled job closes the box without an error.
        FileBrowserCanvas.messageBox = error == null || FileBrowserCanvas.confirmed ? null
            : new TextPanel(AppConfig.strings[38] + "\n" + error, true);
        FileBrowserCanvas.state = 0;
        FileBrowserCanvas.needsRepaint = true;
        MT.mainCanvas.repaint();
    }
}

/**
 * One entry of a ZIP archive: its name with its folders ("sub/a.txt", a folder ends in "/"), its
 * sizes, its method (0 stored, 8 deflated), the offset of its local header, its CRC and its DOS
 * time.
 */
final class ArchiveEntry {
    String name;
    int size;
    int compressedSize;
    int method;
    int offset;
    int crc;
    int time;

    /**
     * Values stay as read from the central directory, so a 32-bit field above 0x7fffffff is
     * negative here.
     */
    ArchiveEntry(String name, int size, int compressedSize, int method, int offset, int crc, int time) {
        this.name = name;
        this.size = size;
        this.compressedSize = compressedSize;
        this.method = method;
        this.offset = offset;
        this.crc = crc;
        this.time = time;
    }
}

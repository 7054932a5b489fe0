// Placeholder until its issue is done.
final class ArchiveIndex {
    ArchiveIndex(ArchiveEntry[] entries) {
    }

    String[] list(String folder) {
        return new String[0];
    }

    int getSize(String path) {
        return 0;
    }

    int getCompressedSize(String path) {
        return 0;
    }
}

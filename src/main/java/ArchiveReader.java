// Placeholder until its issue is done.
import java.io.IOException;

final class ArchiveReader {
    static ArchiveEntry[] read(String url) throws IOException {
        throw new IOException("not done");
    }
}

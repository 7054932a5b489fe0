// Placeholder until its issue is done.
import java.io.IOException;

final class ZipArchive {
    static String lastError = "";

    static ArchiveEntry[] read(String url) throws IOException {
        throw new IOException("not done");
    }
}

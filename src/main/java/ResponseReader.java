// Placeholder until its issue is done.
import java.io.IOException;

final class ResponseReader {
    String error;

    ResponseReader(Library library) {
    }

    void parse(String text) throws IOException {
    }

    int[] getResult() {
        return new int[0];
    }
}

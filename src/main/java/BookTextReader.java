// Placeholder until its issue is done.
final class BookTextReader {
    BookTextReader(Library library) {
    }

    String read(int[] code) {
        return "";
    }
}

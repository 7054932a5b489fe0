// Placeholder until its issue is done.
final class SearchIndex {
    SearchIndex(MainMenu menu, String text) {
    }

    int lookup(int row) {
        return -1;
    }
}

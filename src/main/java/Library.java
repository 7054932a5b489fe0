// Placeholder until its issue is done.
final class Library {
    int size() { return 0; }
    String getName(int i) { return ""; }
    String getPath(int i) { return ""; }
    int getMemo(int i) { return 0; }
    int[] readPage(int i) { return null; }
    void writePage(int i, int[] code) {}
    Category[] getCategories(int i) { return null; }
    String getCategoryName(int id) { return ""; }
    int getStart(int i) { return 0; }
    int getEnd(int i) { return 0; }
    void select(int i) {}
    String getTitle(int i) { return ""; }
    String getUrl(int i) { return ""; }
    int getNotes(int i) { return 0; }
    void removeBookmark(int i) {}
}

import javax.microedition.lcdui.Graphics;

// Placeholder until its issue is done.
final class Owner {
    static String[] keyChars = {".,?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    static boolean keepCase;
    Snapshot lines = new Snapshot();
    int column, topLine, screenRow, scrollX, targetColumn, inputMode, anchorLine, anchorColumn;
    boolean selecting;

    Owner(String text) {
        lines.items.addElement(text);
    }

    void moveLeft() {}
    void moveRight() {}
    void moveUp() {}
    void moveDown() {}
    void goToTop() {}
    void goToBottom() {}
    void pageUp() {}
    void pageDown() {}
    void jumpToStart() {}
    void jumpToEnd() {}
    void insert(String text) {}
    void deleteBackward() {}
    void toggleSelection() {}
    void selectAll() {}
    String selectedText() { return ""; }
    void copySelection() {}
    void cutSelection() {}
    void pasteClipboard() {}
    void paste() {}
    void find(String text) {}
    String getText() { return ""; }
    String currentLine() { return ""; }
    String lineAt(int line) { return ""; }
    int currentLineIndex() { return 0; }
    void drawLine(Graphics g, int row) {}
    void resetTimer() {}
}

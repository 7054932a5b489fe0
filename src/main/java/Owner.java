/*
 * Edits text held as a vector of line strings in a Snapshot, with the line being typed kept as a
 * separate StringBuffer that is flushed before the vector is read or replaced. All cursor moves go
 * through moveTo, which clamps and scrolls; go also records targetColumn, so up, down and page
 * moves return to that column. A selection is an anchor plus the cursor, ordered by range. Reads
 * go through lineAt because the typed buffer may be newer than its vector entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The editor's text and cursor: the cursor is on line topLine + screenRow, before character
 * column; scrollX (0 or less) shifts the lines left.
 */
final class Owner {
    // Multi-tap keys 1..9, the digit last; abc mode takes them in lower case.
    static String[] keyChars = {".,?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    // Find matches case.
    static boolean keepCase;
    /**
     * The field is static, so it is shared by every Owner, and text cut in one editor pastes into
     * another.
     */
    private static String clipboard = "";
    Snapshot lines = new Snapshot();
    int column, topLine, screenRow, scrollX, targetColumn, inputMode, anchorLine, anchorColumn;
    boolean selecting;

    Owner(String text) {
        // One String a line; "\r" is dropped (the text is saved with "\n").
        lines.items = new LineList(StringUtil.replaceAllText("\r", "", text), "\n").items;
    }

    // Puts the cursor on line, column col (both clamped), scrolling as little as needed, or
    // centring the cursor when it leaves the screen sideways.
    private void moveTo(int line, int col) {
        // With an empty vector the inner min gives -1, and the max brings the line back to 0.
        line = Math.max(0, Math.min(line, lines.items.size() - 1));
        if (line < topLine) {
            topLine = line;
        } else if (line >= topLine + EditorCanvas.visibleRows) {
            topLine = line - EditorCanvas.visibleRows + 1;
        }
        screenRow = line - topLine;
        column = Math.max(0, Math.min(col, lineAt(line).length()));
        int x = AppConfig.font.substringWidth(lineAt(line), 0, column);
        // Example: with a screen width of 240, scrollX 0 and the cursor at x 300, 300 exceeds 236,
        // so scrollX becomes min(0, 120 - 300) = -180 and the cursor is drawn at pixel 120.
        if (x + scrollX < 0 || x + scrollX > EditorCanvas.screenWidth - 4) {
            scrollX = Math.min(0, EditorCanvas.screenWidth / 2 - x);
        }
    }

    // moveTo that also remembers the column for the up and down keys.
    private void go(int line, int col) {
        moveTo(line, col);
        targetColumn = column;
    }

    void moveUp() {
        moveTo(currentLineIndex() - 1, targetColumn);
    }

    void moveDown() {
        moveTo(currentLineIndex() + 1, targetColumn);
    }

    void moveLeft() {
        int line = currentLineIndex();
        // At the start of the first line, column - 1 is -1, which moveTo clamps to 0, so the
        // cursor stays put.
        if (column > 0 || line == 0) {
            go(line, column - 1);
        } else {
            go(line - 1, lineAt(line - 1).length());
        }
    }

    void moveRight() {
        int line = currentLineIndex();
        // At the end of the last line, column + 1 is clamped back to the line length by moveTo.
        if (column < currentLine().length() || line == lines.items.size() - 1) {
            go(line, column + 1);
        } else {
            go(line + 1, 0);
        }
    }

    void goToTop() {
        go(0, 0);
    }

    void goToBottom() {
        // moveTo clamps Integer.MAX_VALUE to the line's length, putting the cursor at the end of
        // the line.
        go(lines.items.size() - 1, Integer.MAX_VALUE);
    }

    void pageUp() {
        // This uses moveTo and not go, so targetColumn survives paging across short lines.
        moveTo(currentLineIndex() - EditorCanvas.visibleRows, targetColumn);
    }

    void pageDown() {
        moveTo(currentLineIndex() + EditorCanvas.visibleRows, targetColumn);
    }

    void jumpToStart() {
        go(currentLineIndex(), 0);
    }

    void jumpToEnd() {
        go(currentLineIndex(), Integer.MAX_VALUE);
    }

    // The cursor's line as the StringBuffer being typed.
    private StringBuffer typed() {
        int line = currentLineIndex();
        // Moving to another line flushes the old buffer before a new one is started from the
        // current line's text.
        if (lines.typedLine != line) {
            lines.flush();
            lines.typed = new StringBuffer(lineAt(line));
            lines.typedLine = line;
        }
        return lines.typed;
    }

    private void setLine(int line, String text) {
        lines.flush();
        lines.items.setElementAt(text, line);
    }

    void insert(String text) {
        int line = currentLineIndex();
        if (text.indexOf('\n') < 0) {
            typed().insert(column, text);
            go(line, column + text.length());
            return;
        }
        String old = currentLine();
        String tail = old.substring(column);
        // The text is spliced into the current line and split again: the first piece replaces this
        // line and the rest go below. Example: typing "1\n2" at column 2 of "abcd" gives "ab1" and
        // "2cd", and the cursor lands at 3 - 2 = 1, just after "2".
        Vector added = new LineList(StringUtil.replaceAllText("\r", "", old.substring(0, column) + text + tail), "\n").items;
        setLine(line, (String) added.elementAt(0));
        for (int i = 1; i < added.size(); ++i) {
            lines.insertAt((String) added.elementAt(i), line + i);
        }
        line += added.size() - 1;
        go(line, lineAt(line).length() - tail.length());
    }

    void deleteBackward() {
        int line = currentLineIndex();
        if (column > 0) {
            typed().deleteCharAt(column - 1);
            go(line, column - 1);
        } else if (line > 0) {
            String prev = lineAt(line - 1);
            // At column 0 the line is joined onto the one above, and the cursor is placed at the
            // join point.
            setLine(line - 1, prev + currentLine());
            lines.items.removeElementAt(line);
            go(line - 1, prev.length());
        }
    }

    void toggleSelection() {
        selecting = !selecting;
        anchorLine = currentLineIndex();
        anchorColumn = column;
    }

    void selectAll() {
        anchorLine = anchorColumn = 0;
        selecting = true;
        goToBottom();
    }

    // The selection's ends in text order: first line, column, last line, column.
    private int[] range() {
        int line = currentLineIndex();
        // The anchor comes second when it lies on a later line, or further along the same line.
        if (anchorLine > line || anchorLine == line && anchorColumn > column) {
            return new int[]{line, column, anchorLine, anchorColumn};
        }
        return new int[]{anchorLine, anchorColumn, line, column};
    }

    String selectedText() {
        int[] r = range();
        StringBuffer text = new StringBuffer();
        for (int i = r[0]; i <= r[2]; ++i) {
            String s = lineAt(i);
            // Columns are clamped to the line lengths, since the anchor can lie past the end of a
            // line that has since been shortened.
            text.append(s.substring(i == r[0] ? Math.min(r[1], s.length()) : 0, i == r[2] ? Math.min(r[3], s.length()) : s.length()));
            if (i < r[2]) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    void copySelection() {
        if (selecting) {
            clipboard = selectedText();
            selecting = false;
        }
    }

    void cutSelection() {
        if (selecting) {
            // copySelection clears selecting, but the anchor and the cursor stay, so range still
            // gives the same span.
            copySelection();
            int[] r = range();
            String head = lineAt(r[0]).substring(0, Math.min(r[1], lineAt(r[0]).length()));
            String tail = lineAt(r[2]).substring(Math.min(r[3], lineAt(r[2]).length()));
            setLine(r[0], head + tail);
            // Lines are removed from the bottom up, so the indices still to be removed do not
            // shift.
            for (int i = Math.min(r[2], lines.items.size() - 1); i > r[0]; --i) {
                lines.items.removeElementAt(i);
            }
            go(r[0], head.length());
        }
    }

    void pasteClipboard() {
        insert(clipboard);
    }

    void paste() {
        pasteClipboard();
    }

    // Selects the next match at or after the cursor, the cursor after it.
    void find(String text) {
        String key = keepCase ? text : text.toLowerCase();
        // Only the cursor's line is searched from the cursor column; from resets to 0 for later
        // lines. There is no wrap to the top, so with no match nothing changes.
        int from = column;
        for (int i = currentLineIndex(); i < lines.items.size(); ++i, from = 0) {
            int at = (keepCase ? lineAt(i) : lineAt(i).toLowerCase()).indexOf(key, from);
            if (at >= 0) {
                anchorLine = i;
                anchorColumn = at;
                selecting = true;
                go(i, at + key.length());
                return;
            }
        }
    }

    String getText() {
        lines.flush();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.items.size(); ++i) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(lines.items.elementAt(i));
        }
        return text.toString();
    }

    String currentLine() {
        return lineAt(currentLineIndex());
    }

    // "" past the last line.
    String lineAt(int line) {
        // The line being typed is read from its buffer, which may hold edits that the vector does
        // not.
        if (line == lines.typedLine) {
            return lines.typed.toString();
        }
        return line >= 0 && line < lines.items.size() ? (String) lines.items.elementAt(line) : "";
    }

    int currentLineIndex() {
        return topLine + screenRow;
    }

    void drawLine(Graphics g, int row) {
        // scrollX is 0 or negative, so it shifts the line left; each row is one font height down.
        g.drawString(lineAt(topLine + row), scrollX, row * AppConfig.fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    void rememberColumn() {
        targetColumn = column;
    }
}

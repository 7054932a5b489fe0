import java.util.Vector;

/**
 * The editor's lines, one String each, without the "\n". The line being typed lives in
 * typed (line number typedLine, -1 for none) until flush() stores it back into items.
 */
final class Snapshot {
    Vector items = new Vector();
    StringBuffer typed;
    int typedLine = -1;

    void insertAt(String line, int index) {
        // Flushes first, so a pending typed line is stored at typedLine before indexes shift.
        flush();
        items.insertElementAt(line, index);
    }

    void flush() {
        // typed is only read while typedLine >= 0.
        if (typedLine >= 0) {
            items.setElementAt(typed.toString(), typedLine);
            typedLine = -1;
        }
    }
}

import java.util.Vector;

// Placeholder until its issue is done.
final class Snapshot {
    Vector items = new Vector();

    void insertAt(String line, int index) {
        items.insertElementAt(line, index);
    }

    void flush() {
    }
}

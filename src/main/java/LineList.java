/*
 * Keeps an ordered list of strings in a public Vector, which starts empty or is filled by
 * splitting one string on a delimiter. The remaining methods are direct index-based wrappers over
 * that Vector.
 */
import java.util.Vector;

public final class LineList {

    public Vector items = new Vector();

    public LineList(String input, String delimiter) {
        // Input without the delimiter becomes the single item, even when it is empty.
        if (input.indexOf(delimiter) == -1) {
            this.add(input);
            return;
        }

        int delimLen = delimiter.length();
        int delimStart = 0;
        // Appending one extra delimiter means the last piece also ends at a match, so no tail step
        // is needed; "a,,b" on "," gives "a", "", "b", and "a," gives "a", "".
        String padded = new StringBuffer().append(input).append(delimiter).toString();
        int foundAt = padded.indexOf(delimiter);

        while (foundAt != -1) {
            this.add(padded.substring(delimStart, foundAt));
            delimStart = foundAt + delimLen;
            foundAt = padded.indexOf(delimiter, delimStart);
        }
    }

    public LineList() {
    }

    public final void insert(String item, int index) {
        items.insertElementAt(item, index);
    }

    public final void add(String item) {
        items.insertElementAt(item, items.size());
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
    }

    public final String get(int index) {
        return (String) items.elementAt(index);
    }

    public final void set(String item, int index) {
        items.setElementAt(item, index);
    }

    public final int size() {
        return items.size();
    }

    public final String[] toArray() {
        String[] arr = new String[items.size()];
        items.copyInto(arr);
        return arr;
    }
}

import java.util.Vector;

/**
 * Fills the methods list with the methods whose name holds text; lookup(row) maps a row back to
 * its method.
 */
final class SearchIndex {
    private final Vector rows = new Vector();

    SearchIndex(MainMenu menu, String text) {
        menu.listScreen.clearItems();
        for (int i = 0; i < menu.library.size(); i++) {
            // Case-sensitive; empty text matches every method.
            if (menu.library.getMethodName(i).indexOf(text) >= 0) {
                // rows[k] is the method shown in row k, since only matching methods get rows.
                rows.addElement(new Integer(i));
                menu.listScreen.addItem(menu.library.getMethodName(i) + menu.library.getMethodDescriptor(i));
            }
        }
    }

    /** The method shown in row, or -1. */
    int lookup(int row) {
        return row < rows.size() ? ((Integer) rows.elementAt(row)).intValue() : -1;
    }
}

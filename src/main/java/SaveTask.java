/**
 * Fills the editor's fields list: name and descriptor of each field.
 */
final class SaveTask implements Runnable {
    private final MainMenu menu;

    SaveTask(MainMenu menu) {
        this.menu = menu;
    }

    public final void run() {
        // Cleared first so rows are not doubled; row i is field i.
        menu.fieldScreen.clearItems();
        for (int i = 0; i < menu.library.decoder.fields.size(); i++) {
            menu.fieldScreen.addItem(menu.library.getFieldName(i) + " " + menu.library.getFieldDescriptor(i));
        }
    }
}

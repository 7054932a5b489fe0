/**
 * Fills the editor's fields list: name and descriptor of each field.
 */
final class SaveTask implements Runnable {
    private final MainMenu menu;

    SaveTask(MainMenu menu) {
        this.menu = menu;
    }

    public final void run() {
        menu.bookmarkScreen.clearItems();
        for (int i = 0; i < menu.library.decoder.fields.size(); i++) {
            menu.bookmarkScreen.addItem(menu.library.getTitle(i) + " " + menu.library.getUrl(i));
        }
    }
}

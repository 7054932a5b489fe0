/**
 * Fills the editor's methods list with every method: name and descriptor.
 */
final class LoadTask implements Runnable {
    private final MainMenu menu;

    LoadTask(MainMenu menu) {
        this.menu = menu;
    }

    public final void run() {
        menu.searching = false;
        menu.listScreen.setTitle(AppConfig.strings[208]);
        menu.listScreen.clearItems();
        for (int i = 0; i < menu.library.size(); i++) {
            // Row i is method i, name and descriptor run together, e.g.
            // main([Ljava/lang/String;)V.
            menu.listScreen.addItem(menu.library.getMethodName(i) + menu.library.getMethodDescriptor(i));
        }
    }
}

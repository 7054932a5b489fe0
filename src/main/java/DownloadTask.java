/**
 * A method's code listing in the text editor: save assembles it back into the method
 * (MainMenu.run, on its own thread) and returns to the methods list; close returns there too.
 */
final class DownloadTask extends AppController {
    private final MainMenu menu;
    // The editor's text, which MainMenu.run assembles.
    Owner worker;

    DownloadTask(MainMenu menu, String text) {
        super(text);
        this.menu = menu;
        // The editor of the canvas set up by the superclass, which MainMenu.run reads.
        worker = canvas.editor;
    }

    void perform(int action) {
        // Every action returns to the methods list first. Only action 0 (save) also starts
        // MainMenu.run on a new thread.
        menu.display.setCurrent(menu.listScreen);
        if (action == 0) {
            new Thread(menu).start();
        }
    }
}

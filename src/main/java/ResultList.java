import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The found paths, relative to the folder the search started from. Choosing one opens its folder
 * in the active pane with the cursor on it.
 */
final class ResultList extends OptionMenu implements CommandListener {
    /**
     * Paths relative to root, in the order found.
     */
    LineList items = new LineList();
    private final String root;
    private final Command closeCommand = new Command(AppConfig.strings[60], Command.BACK, 1);

    ResultList(String root) {
        super(root);
        this.root = root;
        setCommands(new Command[]{new Command(AppConfig.strings[82], Command.OK, 0), closeCommand});
        setCommandListener(this);
    }

    void add(String name) {
        items.add(name);
    }

    // Puts the found paths into the rows.
    void show() {
        // Adds every path again, so it is called once per search.
        for (int i = 0; i < items.size(); i++) {
            addItem(items.get(i));
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // With no rows there is nothing to open; either way the main canvas returns.
        if (command != closeCommand && getItemCount() > 0) {
            String path = root + items.get(getSelectedIndex());
            BrowseState pane = FileBrowserCanvas.getActivePane();
            // Leaves any archive and opens the found file's folder on disk.
            pane.archive = null;
            pane.directory = FileStore.parentDir(path);
            // Reset before reload, then selectByName moves the cursor onto the file.
            pane.scrollTop = pane.cursor = 0;
            pane.reload();
            pane.selectByName(FileStore.fileName(path));
        }
        FileBrowserCanvas.needsRepaint = true;
        MT.display.setCurrent(MT.mainCanvas);
        MT.mainCanvas.repaint();
    }
}

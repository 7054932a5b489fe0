/*
 * Mode 1 works entirely in the constructor: it appends the active directory, saves and shows a
 * message. Modes 0 and 2 show the bookmarks as a list and leave the rest to commandAction. There,
 * BACK or an empty list returns to the canvas, mode 0 opens the chosen path in the active pane,
 * and mode 2 removes the chosen row.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The bookmarks, AppConfig.pathList: 0 a list to jump to one, 1 adds the active folder, 2 a list
 * to remove them. Every change is saved with the settings.
 */
final class TaskDialog implements CommandListener {
    private final int mode;
    private OptionMenu list;

    TaskDialog(int mode) {
        this.mode = mode;
        if (mode == 1) {
            String dir = FileBrowserCanvas.getActivePane().directory;
            AppConfig.pathList.add(dir);
            AppConfig.saveSettings();
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[95] + "\n" + dir);
            FileBrowserCanvas.state = 0;
            return;
        }
        list = new OptionMenu(AppConfig.strings[mode == 0 ? 94 : 24], AppConfig.pathList.toArray());
        list.setCommands(new Command[] {new Command(AppConfig.strings[83], Command.BACK, 1)});
        list.setCommandListener(this);
        MT.display.setCurrent(list);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // In mode 2 the list stays on screen after each removal, so several bookmarks can be
        // removed before going back.
        int index = list.getSelectedIndex();
        if (command.getPriority() == 1 || list.getItemCount() == 0) {
            FileBrowserCanvas.needsRepaint = true;
            MT.display.setCurrent(MT.mainCanvas);
        } else if (mode == 0) {
            BrowseState pane = FileBrowserCanvas.getActivePane();
            pane.select(2);
            // Clearing archive makes the pane browse the file system at the bookmark, with cursor
            // and scroll reset to the top.
            pane.archive = null;
            pane.directory = AppConfig.pathList.get(index);
            pane.cursor = pane.scrollTop = 0;
            pane.reload();
            FileBrowserCanvas.needsRepaint = true;
            MT.display.setCurrent(MT.mainCanvas);
        } else {
            AppConfig.pathList.removeAt(index);
            // The same index is removed from the settings list and from the shown rows, which
            // keeps the two aligned for the next removal.
            list.removeItem(index);
            AppConfig.saveSettings();
        }
    }
}

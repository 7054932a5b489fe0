/*
 * Shows a form with a name field and a two-way choice, and on the priority-0 command creates a
 * file or folder under the active pane's directory. Either command first puts the main canvas back
 * on screen. After an attempt, both panes reload and the active pane's cursor moves onto the name.
 * Failures show up as a message box on the main canvas.
 */
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks a name and file or folder, and makes it in the active pane's folder.
 */
final class NewFileDialog implements CommandListener {
    private final TextField nameField = new TextField(AppConfig.strings[89], "", 64, TextField.ANY);
    private final ChoiceGroup kind = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[] {AppConfig.strings[25], AppConfig.strings[90]}, null);

    NewFileDialog() {
        Form form = new Form(AppConfig.strings[0]);
        form.append(nameField);
        form.append(kind);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.mainCanvas);
        // Only the priority-0 command makes the entry; the other one just returns.
        if (command.getPriority() == 0) {
            String name = nameField.getString().trim();
            BrowseState pane = FileBrowserCanvas.getActivePane();
            // This is set before the try, so the canvas state is reset whether or not the creation
            // throws.
            FileBrowserCanvas.state = 0;
            try {
                // An empty name after trimming makes nothing and only shows a message, but the
                // panes below are still reloaded.
                if (name.length() == 0) {
                    FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[91]);
                } else if (kind.getSelectedIndex() == 1) {
                    // Choice 1 makes a folder, and the slash is appended to name itself, so
                    // selectByName below gets the same name with the slash.
                    FileStore.makeDirectory(pane.directory + (name += "/"));
                } else {
                    // Any other choice opens a connection and creates an empty file, closing it at
                    // once.
                    FileConnection fc = FileStore.openForWrite(pane.directory + name);
                    fc.create();
                    fc.close();
                }
            } catch (Exception e) {
                FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[38] + "\n" + name + "\n" + e.toString(), true);
            }
            // The reloads and the selection also run after an error or an empty name.
            FileBrowserCanvas.getInactivePane().reload();
            pane.reload();
            pane.selectByName(name);
        }
        FileBrowserCanvas.needsRepaint = true;
        MT.mainCanvas.repaint();
    }
}

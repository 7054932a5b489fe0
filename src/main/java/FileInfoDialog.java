/*
 * A form for the active pane's selected entry, with its name and its read-only and hidden flags,
 * which are read through a FileConnection when the dialog is created. On OK it writes back only
 * the flags whose boxes changed and renames the entry when the trimmed name differs, then reloads
 * both panes and reselects the entry. A failure in either step is shown in the canvas's message
 * box and sets the canvas state to 0.
 */
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The selected entry's name (renamed on OK) and its read-only and hidden flags.
 */
final class FileInfoDialog implements CommandListener {
    /**
     * These initialisers run before the constructor body, so the pane and entry are fixed when the
     * dialog is created.
     */
    private final BrowseState pane = FileBrowserCanvas.getActivePane();
    private final String entry = pane.getSelectedName();
    private final String path = pane.directory + entry;
    /**
     * A folder name ends in "/", which is removed for display: "sub/" shows as "sub".
     */
    private final String oldName = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
    private final TextField nameField = new TextField(AppConfig.strings[89], oldName, 128, TextField.ANY);
    private final ChoiceGroup flags = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {AppConfig.strings[92], AppConfig.strings[93]}, null);
    private boolean readOnly;
    private boolean hidden;

    FileInfoDialog() {
        // The "..." entry gets no form, and the current display stays as it is.
        if (entry.equals("...")) {
            return;
        }
        try {
            FileConnection fc = FileStore.openConnection(path);
            // readOnly is the inverse of canWrite; it and hidden are the starting values that OK
            // compares against.
            flags.setSelectedIndex(0, readOnly = !fc.canWrite());
            flags.setSelectedIndex(1, hidden = fc.isHidden());
            fc.close();
        } catch (Exception e) {
            // When the flags cannot be read, no form is shown; the error goes to the message box
            // instead.
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[38] + "\n" + path + "\n" + e.toString(), true);
            FileBrowserCanvas.state = 0;
            return;
        }
        Form form = new Form(path);
        form.append(nameField);
        form.append(flags);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.mainCanvas);
        // Only the priority-0 command changes the entry; the other one just returns.
        if (command.getPriority() == 0) {
            String name = nameField.getString().trim();
            try {
                FileConnection fc = FileStore.openConnection(path);
                // The flags go first: the connection still names the entry before the rename.
                if (flags.isSelected(0) != readOnly) {
                    // The read-only box changed, so the old readOnly value is passed as writable:
                    // if it was read-only, it becomes writable.
                    fc.setWritable(readOnly);
                }
                if (flags.isSelected(1) != hidden) {
                    // The hidden box changed, so the stored hidden value is inverted.
                    fc.setHidden(!hidden);
                }
                // An empty name, or the unchanged one, leaves the entry's name as it is.
                if (name.length() > 0 && !name.equals(oldName)) {
                    fc.rename(name);
                }
                fc.close();
            } catch (Exception e) {
                FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[38] + "\n" + path + "\n" + e.toString(), true);
                FileBrowserCanvas.state = 0;
            }
            // Both panes are reloaded, even after a failure, because the other pane may show the
            // same folder.
            FileBrowserCanvas.leftPane.reload();
            FileBrowserCanvas.rightPane.reload();
            // A folder gets its slash back so the name matches the entries in the list.
            pane.selectByName(entry.endsWith("/") ? name + "/" : name);
        }
        FileBrowserCanvas.needsRepaint = true;
        MT.mainCanvas.repaint();
    }
}

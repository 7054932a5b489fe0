/*
 * The constructor proposes a ZIP name built from the first chosen name. OK starts a thread that
 * packs the chosen entries, with ZipArchive.begin before the packing and end after it. An error is
 * handed to end as text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks a name, then packs the marked entries of the active folder (or the selected one), folders
 * with their contents, into a ZIP of that name in the other pane's folder.
 */
final class ArchiveOpener implements CommandListener, Runnable {
    private final TextField name;

    ArchiveOpener() {
        String selected = FileBrowserCanvas.getActivePane().chosenNames()[0];
        // When "..." is chosen, no form is built and name stays null, so nothing is shown.
        if (selected.equals("...")) {
            name = null;
            return;
        }
        // A folder's trailing slash is dropped, so choosing "docs/" proposes "docs.zip".
        if (selected.endsWith("/")) {
            selected = selected.substring(0, selected.length() - 1);
        }
        name = new TextField(AppConfig.strings[50], selected + ".zip", 64, TextField.ANY);
        Form form = new Form(AppConfig.strings[5]);
        form.append(name);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The canvas comes back first, so Back and an empty name both just return without packing.
        MT.display.setCurrent(MT.mainCanvas);
        if (command.getPriority() == 0 && name.getString().length() > 0) {
            new Thread(this).start();
        }
    }

    public final void run() {
        try {
            ZipArchive.begin(AppConfig.strings[5]);
            // The prefix "" puts the entries at the archive's top level, under their names
            // relative to the active folder.
            ArchiveInsertTask.pack(FileBrowserCanvas.getActivePane(), FileBrowserCanvas.getInactivePane().directory + name.getString(), "");
            ZipArchive.end(null);
        } catch (Exception e) {
            ZipArchive.end(e.toString());
        }
    }
}

/*
 * Checks that the inactive pane can supply files for the active pane's archive, then shows a
 * confirmation form with the file count and the destination archive path. On OK it starts an
 * ArchiveInsertTask from the inactive pane into the active one. The constructor does the checks
 * and builds the form, and commandAction first returns to the main canvas whichever command was
 * chosen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Held 6 inside an archive: asks, then adds the other pane's marked files (or its selected one)
 * to this archive at its archivePath.
 */
final class PasteDialog implements CommandListener {
    PasteDialog() {
        BrowseState pane = FileBrowserCanvas.getActivePane();
        BrowseState other = FileBrowserCanvas.getInactivePane();
        // The paste is refused when the source pane is itself inside an archive, when its
        // directory string is one character long, or when its first chosen name is the "..."
        // entry; state 0 then leaves only the message box.
        if (other.archive != null || other.directory.length() == 1 || other.chosenNames()[0].equals("...")) {
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[39], true);
            FileBrowserCanvas.state = 0;
            return;
        }
        Form form = new Form(AppConfig.strings[5]);
        form.append(AppConfig.strings[40] + other.chosenNames().length + AppConfig.strings[42] + "\n"
            + pane.archiveName + "/" + pane.archivePath);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.mainCanvas);
        // Priority 0 belongs to the OK command added in the constructor; the BACK command has
        // priority 1 and only closes the form.
        if (command.getPriority() == 0) {
            new ArchiveInsertTask(FileBrowserCanvas.getInactivePane(), FileBrowserCanvas.getActivePane());
        }
    }
}

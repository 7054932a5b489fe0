/*
 * A form with a name, a descriptor and numeric flags for one field of menu.library.decoder. OK
 * writes the values with setMember at the chosen index and starts MainMenu's save task; either
 * command returns to the field list. EditScreen reuses the five-argument constructor with its own
 * title and answer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A field's name, descriptor and flags: adds a field, or edits field menu.fieldIndex. The
 * method screens (AddScreen, EditScreen) are the same form with their own answer.
 */
class DetailScreen extends Form implements CommandListener {
    final MainMenu menu;
    private int index;
    final TextField name;
    final TextField desc;
    final TextField flags;

    DetailScreen(MainMenu menu) {
        this(menu, "", "", 0);
        // For a new field, the index starts at the current field count.
        index = menu.library.decoder.fields.size();
    }

    DetailScreen(MainMenu menu, String name, String desc, int flags) {
        this(menu, AppConfig.strings[209], name, desc, flags);
        // For an edit, the index is taken from menu.fieldIndex.
        index = menu.fieldIndex;
    }

    // The form: name, descriptor and flags, with OK (priority 0) and cancel.
    DetailScreen(MainMenu menu, String title, String name, String desc, int flags) {
        super(title);
        this.menu = menu;
        this.name = new TextField(AppConfig.strings[89], name, 200, TextField.ANY);
        this.desc = new TextField(AppConfig.strings[217], desc, 500, TextField.ANY);
        // The flags field is limited to five numeric characters.
        this.flags = new TextField(AppConfig.strings[218], String.valueOf(flags), 5, TextField.NUMERIC);
        append(this.name);
        append(this.desc);
        append(this.flags);
        addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Priority 0 is the OK command added above; priority 1 only goes back.
        if (command.getPriority() == 0) {
            // An empty flags field makes Integer.parseInt throw NumberFormatException, so nothing
            // is written.
            menu.library.setMember(menu.library.decoder.fields, index, name.getString(), desc.getString(), Integer.parseInt(flags.getString()), new byte[2]);
            // atRoot is cleared before the save task starts.
            menu.atRoot = false;
            MainMenu.startSaveTask(menu);
        }
        // Reached after either command.
        menu.display.setCurrent(menu.fieldScreen);
    }
}

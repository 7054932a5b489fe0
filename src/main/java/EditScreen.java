import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the header of method menu.selectedIndex: name, descriptor, flags.
 */
final class EditScreen extends Form implements CommandListener {
    private final MainMenu menu;
    private final TextField name;
    private final TextField desc;
    private final TextField flags;

    EditScreen(MainMenu menu) {
        this(menu, menu.library.getName(menu.selectedIndex), menu.library.getPath(menu.selectedIndex), menu.library.getMemo(menu.selectedIndex));
    }

    EditScreen(MainMenu menu, String name, String desc, int flags) {
        super(AppConfig.strings[212]);
        this.menu = menu;
        this.name = new TextField(AppConfig.strings[89], name, 200, TextField.ANY);
        this.desc = new TextField(AppConfig.strings[217], desc, 500, TextField.ANY);
        this.flags = new TextField(AppConfig.strings[218], String.valueOf(flags), 5, TextField.NUMERIC);
        append(this.name);
        append(this.desc);
        append(this.flags);
        addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getPriority() == 0) {
            menu.library.setMember(menu.library.decoder.methods, menu.selectedIndex, name.getString(), desc.getString(), Integer.parseInt(flags.getString()), null);
            menu.atRoot = false;
            MainMenu.startLoadTask(menu);
        }
        menu.display.setCurrent(menu.listScreen);
    }
}

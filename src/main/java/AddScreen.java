import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Adds a method at index: name, descriptor and flags; its body returns at once.
 */
final class AddScreen extends Form implements CommandListener {
    private final MainMenu menu;
    private final int index;
    private final TextField name = new TextField(AppConfig.strings[89], "", 200, TextField.ANY);
    private final TextField desc = new TextField(AppConfig.strings[217], "()V", 500, TextField.ANY);
    private final TextField flags = new TextField(AppConfig.strings[218], "1", 5, TextField.NUMERIC);

    AddScreen(MainMenu menu, int index) {
        super(AppConfig.strings[207]);
        this.menu = menu;
        this.index = index;
        append(name);
        append(desc);
        append(flags);
        addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
        setCommandListener(this);
        menu.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getPriority() == 0) {
            menu.library.addMethod(index, name.getString(), desc.getString(), Integer.parseInt(flags.getString()));
            menu.atRoot = false;
            MainMenu.startLoadTask(menu);
            menu.display.setCurrent(menu.listScreen);
        } else {
            menu.display.setCurrent(menu.mainScreen);
        }
    }
}

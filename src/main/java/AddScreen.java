/*
 * A form that opens with an empty name, the descriptor "()V" and flags 1. The command with
 * priority 0 adds the method and reloads the list; any other command returns to the main screen
 * without adding anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Adds a method at index: name, descriptor and flags; its body returns at once.
 */
final class AddScreen extends DetailScreen {
    private final int index;

    AddScreen(MainMenu menu, int index) {
        super(menu, AppConfig.strings[207], "", "()V", 1);
        this.index = index;
        menu.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getPriority() == 0) {
            // The flags field must hold a decimal integer, or parseInt throws a
            // NumberFormatException.
            menu.library.addMethod(index, name.getString(), desc.getString(), Integer.parseInt(flags.getString()));
            menu.atRoot = false;
            MainMenu.startLoadTask(menu);
            menu.display.setCurrent(menu.listScreen);
        } else {
            menu.display.setCurrent(menu.mainScreen);
        }
    }
}

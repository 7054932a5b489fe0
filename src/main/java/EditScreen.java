/*
 * The method version of DetailScreen. It is filled from the library's getters for method
 * menu.selectedIndex, its OK writes into the methods vector and starts MainMenu's load task, and
 * both commands return to the methods list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Edits the header of method menu.selectedIndex: name, descriptor, flags.
 */
final class EditScreen extends DetailScreen {

    EditScreen(MainMenu menu) {
        // All three values are read for menu.selectedIndex before the form is built.
        this(menu, menu.library.getMethodName(menu.selectedIndex), menu.library.getMethodDescriptor(menu.selectedIndex), menu.library.getMethodFlags(menu.selectedIndex));
    }

    EditScreen(MainMenu menu, String name, String desc, int flags) {
        super(menu, AppConfig.strings[212], name, desc, flags);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getPriority() == 0) {
            // null is passed as the last argument, where the field form passes a two-byte array.
            menu.library.setMember(menu.library.decoder.methods, menu.selectedIndex, name.getString(), desc.getString(), Integer.parseInt(flags.getString()), null);
            menu.atRoot = false;
            MainMenu.startLoadTask(menu);
        }
        menu.display.setCurrent(menu.listScreen);
    }
}

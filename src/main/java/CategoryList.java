import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A method's exception table, one row a caught class; choosing a row shows its range and handler
 * (labels as in the code listing) in the title. Close returns to the methods list.
 */
final class CategoryList extends OptionMenu implements CommandListener {
    private final MainMenu menu;

    CategoryList(MainMenu menu) {
        super(AppConfig.strings[210]);
        this.menu = menu;
        setCommands(new Command[] {new Command(AppConfig.strings[60], Command.BACK, 0)});
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command but selecting a row goes back to the methods list.
        if (command != defaultSelectCommand) {
            menu.display.setCurrent(menu.listScreen);
        } else if (getItemCount() > 0) {
            Category row = MainMenu.exceptionTableOf(menu)[getSelectedIndex()];
            // The title reads like "L0-L12 > L15".
            setTitle("L" + row.start + "-L" + row.end + " > L" + row.handler);
        }
    }
}

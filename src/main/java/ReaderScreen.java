/*
 * Shows a byte range of the library's class bytes as space-separated two-digit hex, from start
 * inclusive to end exclusive. Its one command returns to the methods list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The bytes from start to end of the class file, in hex; back to the methods list.
 */
final class ReaderScreen extends Form implements CommandListener {
    private final MainMenu menu;

    ReaderScreen(MainMenu menu, int start, int end) {
        super(AppConfig.strings[211]);
        this.menu = menu;
        byte[] bytes = menu.library.toBytes();
        StringBuffer hex = new StringBuffer();
        for (int k = start; k < end; k++) {
            // OR-ing 256 makes every value three hex digits, so substring(1) keeps exactly two
            // with any leading zero. For example, byte -1 gives "1ff" and so "ff", and byte 10
            // gives "10a" and so "0a".
            hex.append(Integer.toHexString(bytes[k] & 255 | 256).substring(1)).append(' ');
        }
        append(hex.toString());
        addCommand(new Command(AppConfig.strings[60], Command.BACK, 0));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        menu.display.setCurrent(menu.listScreen);
    }
}

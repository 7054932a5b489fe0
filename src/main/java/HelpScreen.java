import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The help text in a scrolling form; its command goes back to the canvas.
 */
final class HelpScreen extends Form implements CommandListener {
    HelpScreen() {
        super(AppConfig.strings[226]);
        // The text is read each time the screen is made.
        append(AppConfig.readHelpText());
        addCommand(new Command(AppConfig.strings[60], Command.BACK, 0));
        setCommandListener(this);
    }

    /**
     * The screen has one command, so any command goes back.
     */
    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.mainCanvas);
    }
}

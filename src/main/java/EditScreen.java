// Placeholder until its issue is done.
import javax.microedition.lcdui.Form;

final class EditScreen extends Form {
    EditScreen(MainMenu menu) {
        super(null);
    }

    EditScreen(MainMenu menu, String name, String desc, int flags) {
        super(null);
    }
}

// Placeholder until its issue is done.
import javax.microedition.lcdui.Form;

final class DetailScreen extends Form {
    DetailScreen(MainMenu menu) {
        super(null);
    }

    DetailScreen(MainMenu menu, String name, String desc, int flags) {
        super(null);
    }
}

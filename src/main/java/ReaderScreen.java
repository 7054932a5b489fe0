// Placeholder until its issue is done.
import javax.microedition.lcdui.Form;

final class ReaderScreen extends Form {
    ReaderScreen(MainMenu menu, int start, int end) {
        super(null);
    }
}

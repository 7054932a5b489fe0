/**
 * The about text on a screen of its own; it takes the panel that AppConfig.showAbout builds.
 */
final class AboutScreen extends NavigationState {
    AboutScreen() {
        setFullScreenMode(true);
        AppConfig.showAbout();
        panel = FileBrowserCanvas.messageBox;
        // The panel is cleared once taken, so it belongs to this screen alone.
        FileBrowserCanvas.messageBox = null;
        FileBrowserCanvas.state = 0;
    }
}

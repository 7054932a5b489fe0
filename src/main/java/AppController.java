// Placeholder until its issue is done.
final class AppController {
    BrowseState owner = FileBrowserCanvas.getActivePane();

    void perform(int action) {
    }
}

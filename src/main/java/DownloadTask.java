// Placeholder until its issue is done.
final class DownloadTask {
    Owner worker = new Owner("");

    DownloadTask(MainMenu menu, String text) {
    }
}

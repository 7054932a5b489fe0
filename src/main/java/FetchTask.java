// Placeholder until its issue is done.
final class FetchTask implements Runnable {
    FetchTask(MainMenu menu, String path) {
    }

    public final void run() {
    }
}

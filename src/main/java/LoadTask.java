// Placeholder until its issue is done.
final class LoadTask implements Runnable {
    LoadTask(MainMenu menu) {
    }

    public final void run() {
    }
}

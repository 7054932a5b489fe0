// Placeholder until its issue is done.
final class SaveTask implements Runnable {
    SaveTask(MainMenu menu) {
    }

    public final void run() {
    }
}

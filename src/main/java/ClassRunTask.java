// Placeholder until its issue is done.
final class ClassRunTask implements Runnable {
    ClassRunTask(MainMenu menu, String path) {
    }

    public final void run() {
    }
}

// Placeholder until its issue is done.
final class KeyRepeatTask implements Runnable {
    KeyRepeatTask(EditorCanvas canvas) {
    }

    public final void run() {
    }
}

// Placeholder until its issue is done.
final class TransferTask {
    static int choice;

    TransferTask(boolean copy) {
    }

    static void resume() {
    }
}

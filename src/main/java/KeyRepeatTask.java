/**
 * Runs after each multi-tap key: about a second later it ends the composing, so the same key
 * starts a new character, unless another key came first (each run takes pendingAction as its
 * ticket).
 */
final class KeyRepeatTask implements Runnable {
    private final EditorCanvas canvas;

    KeyRepeatTask(EditorCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Each run takes a new number. A later key press starts a run that moves the number on.
        int ticket = ++canvas.pendingAction;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        // Only the newest run ends composing, and an interrupted sleep still reaches this check.
        if (ticket == canvas.pendingAction && canvas.composing) {
            canvas.composing = false;
            canvas.charIndex = 0;
            canvas.repaint();
        }
    }
}

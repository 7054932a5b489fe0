import javax.microedition.lcdui.Canvas;

/**
 * Canvas base that tells a short press from a held key: the press hook runs at once, the short
 * press hook on release, and onLongPress once the key has been held for longPressDelay.
 */
public abstract class BaseCanvas extends Canvas {
    long keyPressTime;
    int lastKeyCode;
    /**
     * Milliseconds.
     */
    long longPressDelay = 500;
    boolean longPressFired;

    protected abstract void handleKeyPress(int code);

    protected abstract void handleKeyAction(int code);

    protected abstract void onLongPress(int code);

    protected abstract void resetState();

    protected void keyPressed(int rawKeyCode) {
        keyPressTime = System.currentTimeMillis();
        lastKeyCode = rawKeyCode;
        // Each press starts its own thread, and keyPressTime is set before it starts so the thread
        // belongs to this press.
        new Thread(new TimeoutTask(this)).start();
        handleKeyPress(KeyMapper.mapKey(rawKeyCode));
    }

    protected void keyReleased(int rawKeyCode) {
        // A release whose press went to another screen (it switched to this one) is not a key.
        if (keyPressTime <= 0) {
            return;
        }
        // A changed press time keeps a pending TimeoutTask from firing after the release.
        keyPressTime = -1;
        // After a long press the release only resets state, and no short press follows.
        if (longPressFired) {
            longPressFired = false;
            resetState();
        } else {
            handleKeyAction(KeyMapper.mapKey(rawKeyCode));
        }
    }

    // A key still down when another screen is shown leaves no long press and no repeat behind.
    // (Setting the shown canvas again also calls this, and then it is still shown.)
    protected void hideNotify() {
        if (isShown()) {
            return;
        }
        keyPressTime = -1;
        if (longPressFired) {
            longPressFired = false;
            resetState();
        }
    }
}

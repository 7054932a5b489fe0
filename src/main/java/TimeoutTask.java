// Fires a long-press action once a key has been held for the owner's delay.
final class TimeoutTask implements Runnable {

    private final BaseCanvas owner;

    public TimeoutTask(BaseCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.longPressFired = false;
        long startTime = owner.keyPressTime;
        int startKey = owner.lastKeyCode;

        // Polls every millisecond until longPressDelay has passed since the press started.
        while (System.currentTimeMillis() - startTime < owner.longPressDelay) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }

        // Fires only if the same press is still current after the wait, with keyPressTime and
        // lastKeyCode unchanged, not released before this task read it, and no other task fired first.
        if (startTime > 0 && !owner.longPressFired && startTime == owner.keyPressTime && owner.lastKeyCode == startKey) {
            owner.longPressFired = true;
            owner.onLongPress(KeyMapper.mapKey(startKey));
        }
    }
}

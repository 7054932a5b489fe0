final class ScreenSwitchTask implements Runnable {

    private final NavigationState owner;

    ScreenSwitchTask(NavigationState owner) {
        this.owner = owner;
    }

    public final void run() {
        // The count is taken before the 300 ms wait, so any request counted during the wait
        // cancels this switch.
        int startCount = owner.requestCount;
        try {
            Thread.sleep(300L);
        } catch (Exception e) {
        }

        // Only switch back if no newer request arrived while waiting.
        if (startCount == owner.requestCount) {
            MT.display.setCurrent(MT.mainCanvas);
            System.gc();
        }
    }
}

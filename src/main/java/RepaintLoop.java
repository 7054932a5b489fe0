/**
 * Calls menu.handleKeyPress with the menu's key code every 150 ms until the menu's tick no longer
 * equals the value that nextTick returned when the loop started.
 */
final class RepaintLoop implements Runnable {
   private final OptionMenu menu;

   RepaintLoop(OptionMenu menu) {
      this.menu = menu;
   }

   public final void run() {
      for(int tick = OptionMenu.nextTick(this.menu); tick == OptionMenu.getTick(this.menu); ) {
         this.menu.handleKeyPress(OptionMenu.getKeyCode(this.menu));

         try {
            Thread.sleep(150L);
         } catch (Exception e) {
            ;
         }
      }

   }
}

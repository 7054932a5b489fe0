import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that shows a text panel; any key goes back to the main canvas through
 * ScreenSwitchTask, and requestCount lets a later key cancel an earlier switch.
 */
abstract class NavigationState extends Canvas {
    int requestCount = 0;
    protected TextPanel panel;

    protected void paint(Graphics g) {
        g.setColor(AppConfig.palette[5]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(AppConfig.font);
        panel.draw(g);
    }

    protected void keyPressed(int keyCode) {
        // The count goes up before the switch thread starts, so each key press is counted before
        // its switch runs.
        ++requestCount;
        new Thread(new ScreenSwitchTask(this)).start();
    }
}

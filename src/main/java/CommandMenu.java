/*
 * A full-screen popup menu tied to one OptionMenu. Its command, busy and close hooks from
 * MenuScreen are passed to static OptionMenu methods together with the owner. Drawing sets the
 * palette colours before the items are drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The popup of an OptionMenu's commands: running item i sends commands[i] to the list's listener.
 */
public final class CommandMenu extends MenuScreen {
    private final OptionMenu owner;

    public CommandMenu(OptionMenu owner, MenuItem[] items) {
        super(AppConfig.screenWidth, AppConfig.screenHeight);
        this.owner = owner;
        this.items = items;
    }

    protected final void handleCommand(int commandId) {
        OptionMenu.sendCommand(owner, commandId);
    }

    protected final void setBusy(boolean busy) {
        // The busy flag is passed to OptionMenu.setListVisible unchanged.
        OptionMenu.setListVisible(owner, busy);
    }

    protected final void drawSelection(Graphics g, int x, int y, int width, int height) {
        // The highlight spans from column 0 across the full width, from one row above y to y +
        // height - 1; x is not used.
        GradientUtil.drawThemeGradient(g, 0, y - 1, width + 0, y + height - 1);
    }

    protected final void clearSlots() {
        OptionMenu.closeMenu(owner);
    }

    public final void draw(Graphics g, int x, int y) {
        // Palette entries 11, 12 and 10 are set on each draw, before drawItems uses them.
        setColors(AppConfig.palette[11], AppConfig.palette[12], AppConfig.palette[10]);
        drawItems(g, x, y);
    }
}

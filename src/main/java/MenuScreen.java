import javax.microedition.lcdui.Graphics;

/**
 * A popup menu tree: each open level is drawn as a box beside its parent's row. A group opens its
 * children, a leaf closes the whole menu and runs handleCommand with its index.
 */
public abstract class MenuScreen {
    protected MenuItem[] items;
    private final int width;
    private final int height;
    // The open levels, from the top one; cursors[level] is the row chosen on that level.
    private MenuItem[][] levels = new MenuItem[8][];
    private int[] cursors = new int[8];
    private int depth = 0;
    private int background;
    private int textColor;
    private int border;

    protected MenuScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected abstract void handleCommand(int commandId);

    // True when the owner must repaint everything, false when repainting the menu is enough.
    protected abstract void setBusy(boolean busy);

    protected abstract void drawSelection(Graphics g, int x, int y, int width, int height);

    protected abstract void clearSlots();

    public abstract void draw(Graphics g, int x, int y);

    public final void setColors(int background, int textColor, int border) {
        this.background = background;
        this.textColor = textColor;
        this.border = border;
    }

    public final void handleKey(int code) {
        // Refreshed from items on every key so a replaced items array is used.
        levels[0] = items;
        MenuItem[] level = levels[depth];
        switch (code) {
            case 10:
                // Adding length - 1 wraps without going negative, e.g. row 0 of 5 goes to 4.
                cursors[depth] = (cursors[depth] + level.length - 1) % level.length;
                setBusy(false);
                break;
            case 11:
                cursors[depth] = (cursors[depth] + 1) % level.length;
                setBusy(false);
                break;
            case 13:
            case 17:
            case 19:
                MenuItem chosen = level[cursors[depth]];
                if (chosen.isGroup) {
                    // Only 8 levels are held, so a tree may nest at most that deep.
                    levels[++depth] = chosen.children;
                    cursors[depth] = 0;
                    setBusy(false);
                } else {
                    // The menu is shut before the command runs, so the command sees depth 0.
                    close();
                    handleCommand(chosen.index);
                }
                break;
            case 12:
            case 18:
                // Back on the top level closes the menu; deeper, it drops one level.
                if (depth == 0) {
                    close();
                } else {
                    --depth;
                    setBusy(true);
                }
                break;
            default:
                break;
        }
    }

    private void close() {
        depth = 0;
        setBusy(true);
        clearSlots();
    }

    protected final void drawItems(Graphics g, int x, int y) {
        levels[0] = items;
        int lineHeight = AppConfig.lineHeight;
        for (int level = 0; level <= depth; ++level) {
            MenuItem[] rows = levels[level];
            int boxWidth = 0;
            for (int i = 0; i < rows.length; ++i) {
                boxWidth = Math.max(boxWidth, GradientUtil.measureText(rows[i].label));
            }
            // One line height each side, room for the marks drawn on the left and right.
            boxWidth += lineHeight * 2;
            int boxHeight = rows.length * lineHeight + 2;
            // Keeps the box on the screen: pushed left of the right edge and up from the bottom.
            int boxX = Math.max(0, Math.min(x, width - boxWidth - 1));
            int boxY = Math.max(0, Math.min(y, height - boxHeight - 1));
            g.translate(boxX, boxY);
            g.setColor(background);
            g.fillRect(0, 0, boxWidth, boxHeight);
            drawSelection(g, 0, 1 + cursors[level] * lineHeight, boxWidth, lineHeight);
            g.setColor(border);
            g.drawRect(0, 0, boxWidth, boxHeight);
            g.setColor(textColor);
            for (int i = 0; i < rows.length; ++i) {
                int rowY = 1 + i * lineHeight;
                // A checked child is marked on the left, a group on the right.
                if (rows[i].selected) {
                    g.drawString("*", 2, rowY, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(rows[i].label, lineHeight, rowY, Graphics.TOP | Graphics.LEFT);
                if (rows[i].isGroup) {
                    g.drawString(">", boxWidth - 2, rowY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            g.translate(-boxX, -boxY);
            // The next level's box starts mid-way across this box and just below the chosen row.
            x = boxX + boxWidth / 2;
            y = boxY + (cursors[level] + 1) * lineHeight;
        }
    }
}

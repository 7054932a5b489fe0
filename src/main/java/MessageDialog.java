import javax.microedition.lcdui.Graphics;

/**
 * The small box beside the cursor row: below the row in the upper half of the screen, above it in
 * the lower half. A "[ask]" row shows the two answers, as in TextPanel.
 */
public final class MessageDialog {
    private final String[] lines;
    private final boolean upperHalf;
    private int width;

    public MessageDialog(String text, boolean leftPane, boolean upperHalf, boolean ask) {
        this.lines = new LineList(text, "\n").toArray();
        this.upperHalf = upperHalf;
        for (int i = 0; i < lines.length; ++i) {
            // An "[ask]" row is measured as the answers text it draws.
            width = Math.max(width, GradientUtil.measureText(lines[i].equals("[ask]") ? answers() : lines[i]));
        }
        // 3 pixels of padding each side, and never wider than the screen less 2.
        width = Math.min(width + 6, AppConfig.screenWidth - 2);
    }

    public MessageDialog(String text, boolean leftPane, boolean upperHalf) {
        this(text, leftPane, upperHalf, false);
    }

    private static String answers() {
        return "[" + AppConfig.strings[82] + "]  [" + AppConfig.strings[83] + "]";
    }

    public final void draw(Graphics g, int x, int y) {
        int lineHeight = AppConfig.lineHeight;
        int height = lines.length * lineHeight + 4;
        int left = Math.max(1, Math.min(x, AppConfig.screenWidth - width - 1));
        // upperHalf is true for a row in the upper half, where the box hangs below the row.
        int top = upperHalf ? y : y - height - lineHeight * 3 / 2;
        // Clamped to start below the first line and end on the screen.
        top = Math.max(AppConfig.lineHeight, Math.min(top, AppConfig.screenHeight - height - 1));
        g.setColor(AppConfig.palette[20]);
        g.fillRect(left, top, width, height);
        g.setColor(AppConfig.palette[23]);
        g.drawRect(left, top, width, height);
        g.setColor(AppConfig.palette[21]);
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].equals("[ask]") ? answers() : lines[i];
            g.drawString(line, left + 3, top + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}

/*
 * Holds text as screen lines and draws them in a bordered box centred around the middle of the
 * screen. setText splits on newlines and, when wrapping is on, breaks lines character by character
 * to fit the screen width minus 6. draw paints the box, centres each line, and turns a "[ask]"
 * line into two choice labels.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {

    public final void setText(String text) {
        LineList splitLines = new LineList(text, "\n");
        if (!this.wrapText) {
            this.lines = splitLines.toArray();
            return;
        }
        int availableWidth = AppConfig.screenWidth - 6;
        this.lineCount = splitLines.size();
        // count the extra lines needed when long lines are wrapped
        for (int i = 0; i < splitLines.size(); i++) {
            int textWidth = GradientUtil.measureText(splitLines.get(i));
            // Each line adds width / availableWidth extra lines, so a 500-pixel line with 234
            // available adds 2. If no line adds any, the split lines are kept as they are.
            this.lineCount += textWidth / availableWidth;
        }
        if (this.lineCount == splitLines.size()) {
            this.lines = splitLines.toArray();
            return;
        }
        int currentWidth = 0;
        LineList wrappedLines = new LineList();
        for (int i = 0; i < splitLines.size(); i++) {
            String source = splitLines.get(i);
            String current = "";
            for (int j = 0; j < source.length(); j++) {
                int charWidth = AppConfig.font.charWidth(source.charAt(j));
                // Breaks before the character that would overflow, so only a single character
                // wider than availableWidth can exceed it. currentWidth resets at each source
                // line.
                if (currentWidth + charWidth > availableWidth) {
                    currentWidth = 0;
                    wrappedLines.add(current);
                    current = "";
                }
                current = current + source.charAt(j);
                currentWidth += charWidth;
            }
            currentWidth = 0;
            wrappedLines.add(current);
        }
        this.lines = wrappedLines.toArray();
    }

    public TextPanel(String text, boolean wrap) {
        this.wrapText = true;
        setText(text);
    }

    public final void draw(Graphics g) {
        // Centres the box vertically on halfScreenHeight by moving up half the total text height.
        g.translate(0, AppConfig.halfScreenHeight - (this.lines.length * AppConfig.lineHeight / 2));
        g.setColor(AppConfig.palette[15]);
        g.fillRect(1, 0, AppConfig.screenWidth - 2, (AppConfig.lineHeight * this.lines.length) + 3);
        g.setColor(AppConfig.palette[16]);
        g.drawRect(2, 1, AppConfig.screenWidth - 5, AppConfig.lineHeight * this.lines.length);
        g.translate(0, 2);
        for (int i = 0; i < this.lines.length; i++) {
            if (this.lines[i].equals("[ask]")) {
                g.drawString(" [" + AppConfig.strings[82] + "]", AppConfig.screenWidth / 4, AppConfig.lineHeight * i, 17);
                g.drawString("[" + AppConfig.strings[83] + "] ", (AppConfig.screenWidth / 4) * 3, AppConfig.lineHeight * i, 17);
            } else if (this.wrapText || GradientUtil.measureText(this.lines[i]) <= AppConfig.screenWidth - 2) {
                g.drawString(this.lines[i], AppConfig.screenWidth / 2, AppConfig.lineHeight * i, 17);
            } else {
                g.drawString(this.lines[i], AppConfig.screenWidth - 4, AppConfig.lineHeight * i, 24);
            }
        }
        // Subtracting the current offset brings the vertical translation back to zero, including
        // any translation present before draw.
        g.translate(0, -g.getTranslateY());
    }

    private String[] lines;
    private int lineCount;
    private boolean wrapText = false;

    public TextPanel(String text) {
        setText(text);
    }
}

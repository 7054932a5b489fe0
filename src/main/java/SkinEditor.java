/*
 * Full-screen palette editor. Its first four rows are actions, and every later row i edits
 * AppConfig.palette[i - 4] and shows a swatch of that color. The actions are: save the palette as
 * the custom skin, discard changes, export to MySkin.mtsk, and revert in place. Choosing a color
 * row opens an RGB panel where number keys step or zero each channel; confirming packs the
 * channels into 0xRRGGBB and writes the value back. A held key starts a thread that repeats
 * handleKeyPress until a token changes; handleKeyPress and paint are synchronized, so repeat ticks
 * and painting never run at the same time.
 */
import javax.microedition.lcdui.Graphics;

public final class SkinEditor extends BaseCanvas implements Runnable {
    /**
     * cursorRow is the on-screen row (0 to lineCount - 1) and scrollOffset is the index of the
     * first visible item, so the selected item is always cursorRow + scrollOffset.
     */
    private int cursorRow = 0;
    private int scrollOffset = 0;
    private String[] items;
    private int red;
    private int green;
    private int blue;
    /**
     * Chooses between navigation and the RGB panel, for both key handling and painting.
     */
    private boolean editing = false;
    /**
     * With lineHeight 16 this is 21 + 112 = 133 pixels: a two-line preview, three bars, a value
     * line and the button line, with 3-pixel gaps. Both this and topOffset are fixed when the
     * editor is built.
     */
    private int panelHeight = 21 + 7 * AppConfig.lineHeight; // height of the RGB editor panel
    private int topOffset = (AppConfig.screenHeight - panelHeight) / 2; // editor panel top offset
    private volatile int repeatToken = 0; // incremented to cancel running repeat threads
    private volatile int startToken; // the token of the repeat thread started last
    private int heldKey; // key code repeated while held
    /**
     * Each palette value is joined with newlines, last one without a trailing newline, so it can
     * be fed back to AppConfig.parseSettings to undo edits.
     */
    private String savedPalette; // palette snapshot taken when the editor opened
    private TextPanel dialog; // transient message drawn over the editor

    public SkinEditor() {
        setFullScreenMode(true);
        items = new LineList(AppConfig.strings[101], " ").toArray();
        // The snapshot format joins values with newlines, so palette {1, 2, 3} gives "1\n2\n3";
        // the loop stops before the last value, which is appended without a newline.
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < AppConfig.palette.length - 1; i++) {
            buffer.append(new StringBuffer().append(AppConfig.palette[i]).append("\n").toString());
        }
        savedPalette = new StringBuffer().append(buffer).append(AppConfig.palette[AppConfig.palette.length - 1]).toString();
    }
    protected final synchronized void handleKeyPress(int keyCode) {
        if (editing) {
            // Keys 1 to 3 act on red, 4 to 6 on green and 7 to 9 on blue. The first key of each
            // group steps down with a wrap from 0 to 255, the middle one sets zero, and the last
            // steps up with a wrap from 255 to 0.
            switch (keyCode) {
                case 1:
                    red--;
                    if (red < 0) {
                        red = 255;
                    }
                    break;
                case 2:
                    red = 0;
                    break;
                case 3:
                    red++;
                    if (red > 255) {
                        red = 0;
                    }
                    break;
                case 4:
                    green--;
                    if (green < 0) {
                        green = 255;
                    }
                    break;
                case 5:
                    green = 0;
                    break;
                case 6:
                    green++;
                    if (green > 255) {
                        green = 0;
                    }
                    break;
                case 7:
                    blue--;
                    if (blue < 0) {
                        blue = 255;
                    }
                    break;
                case 8:
                    blue = 0;
                    break;
                case 9:
                    blue++;
                    if (blue > 255) {
                        blue = 0;
                    }
                    break;
            }
        } else {
            // Navigation mode
            switch (keyCode) {
                // Moving up from the top of a scrolled list wraps to the end. With 30 items and
                // lineCount 10, cursor 0 and offset 0 become offset -1, which is reset to offset
                // 20 and cursor 9, so item 29 is selected.
                case 10:
                    if (items.length <= AppConfig.lineCount) {
                        // No scrolling - simple wrap
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = items.length - 1;
                        }
                    } else {
                        // Scrolling version
                        cursorRow--;
                        if (cursorRow < 0) {
                            scrollOffset--;
                            cursorRow = 0;
                            if (scrollOffset < 0) {
                                scrollOffset = items.length - AppConfig.lineCount;
                                cursorRow = AppConfig.lineCount - 1;
                            }
                        }
                    }
                    break;
                // Moving down past the end wraps to the start. With 30 items and lineCount 10,
                // cursor 9 and offset 20 push the offset to 21, which is over 20, so both return
                // to 0.
                case 11:
                    if (items.length <= AppConfig.lineCount) {
                        // No scrolling - simple wrap
                        cursorRow++;
                        if (cursorRow > items.length - 1) {
                            cursorRow = 0;
                        }
                    } else {
                        // Scrolling version
                        cursorRow++;
                        if (cursorRow > AppConfig.lineCount - 1) {
                            scrollOffset++;
                            cursorRow = AppConfig.lineCount - 1;
                            if (scrollOffset > items.length - AppConfig.lineCount) {
                                scrollOffset = 0;
                                cursorRow = 0;
                            }
                        }
                    }
                    break;
                case 12:
                    // Page up
                    if (cursorRow != 0) {
                        cursorRow = 0;
                    } else if (items.length > AppConfig.lineCount) {
                        scrollOffset -= AppConfig.lineCount;
                        if (cursorRow + scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    break;
                case 13:
                    // Page down
                    if (items.length > AppConfig.lineCount) {
                        // Same two-step pattern as page up; the clamp keeps the last page full, so
                        // scrollOffset never exceeds items.length - lineCount.
                        if (cursorRow != AppConfig.lineCount - 1) {
                            cursorRow = AppConfig.lineCount - 1;
                        } else {
                            scrollOffset += AppConfig.lineCount;
                            if (scrollOffset + AppConfig.lineCount >= items.length) {
                                scrollOffset = items.length - AppConfig.lineCount;
                            }
                        }
                    } else {
                        // A list that fits on one screen jumps straight to its last item.
                        cursorRow = items.length - 1;
                    }
                    break;
            }
        }
        // Repaints after every code, handled or not; when called from the repeat thread, this is
        // what shows each tick.
        repaint();
    }
    protected final void handleKeyAction(int action) {
        // While a dialog is shown, any action only closes it and is otherwise ignored.
        if (dialog != null) {
            dialog = null;
            repaint();
        } else if (editing) {
            // RGB editing mode
            switch (action) {
                // Actions 17 and 19 both apply the color and 18 cancels. The palette index is the
                // same item index minus 4 that was used to open the panel. For example, red 0x12,
                // green 0x34 and blue 0x56 give 0x123456.
                case 17:
                    editing = false;
                    // Apply new color
                    AppConfig.palette[cursorRow + scrollOffset - 4] = red << 16 | green << 8 | blue;
                    AppConfig.computeColorSteps();
                    break;
                case 18:
                    editing = false;
                    break;
                case 19:
                    editing = false;
                    // Apply new color
                    AppConfig.palette[cursorRow + scrollOffset - 4] = red << 16 | green << 8 | blue;
                    AppConfig.computeColorSteps();
                    break;
            }
            repaint();
        } else {
            // Navigation mode
            switch (action) {
                // Only action 19 is handled in navigation. It is dispatched on the item index, and
                // rows 0 to 3 are the fixed actions.
                case 19:
                    if (cursorRow + scrollOffset == 0) {
                        // Save the palette and return
                        MenuItem themeMenu = FileBrowserCanvas.mainMenu.items[2].children[0];
                        AppConfig.mode = 2;
                        themeMenu.select(2);
                        StringBuffer buffer = new StringBuffer("");
                        for (int i = 0; i < AppConfig.palette.length - 1; i++) {
                            buffer.append(new StringBuffer().append(AppConfig.palette[i]).append("\n").toString());
                        }
                        AppConfig.customSkin = new StringBuffer().append(buffer).append(AppConfig.palette[AppConfig.palette.length - 1]).toString();
                        AppConfig.saveSettings();
                        MT.mainCanvas.repaint();
                        MT.display.setCurrent(MT.mainCanvas);
                    } else if (cursorRow + scrollOffset == 1) {
                        // Discard changes and return
                        AppConfig.parseSettings(savedPalette);
                        MT.display.setCurrent(MT.mainCanvas);
                    } else if (cursorRow + scrollOffset == 2) {
                        try {
                            StringBuffer buffer = new StringBuffer("");
                            for (int i = 0; i < AppConfig.palette.length - 1; i++) {
                                buffer.append(new StringBuffer().append(AppConfig.palette[i]).append("\n").toString());
                            }
                            // Every export targets the same name, MySkin.mtsk, in the active
                            // pane's folder, encoded with AppConfig.charset.
                            FileStore.writeFile(new StringBuffer().append(FileBrowserCanvas.getActivePane().directory).append("MySkin.mtsk").toString(), new StringBuffer().append(buffer).append(AppConfig.palette[AppConfig.palette.length - 1]).toString().getBytes(AppConfig.charset));
                            dialog = new TextPanel(new StringBuffer().append(AppConfig.strings[102]).append("\n").append(FileBrowserCanvas.getActivePane().directory).append("MySkin.mtsk").toString(), true);
                            // The active pane is reloaded so the new file appears, while the
                            // inactive pane is only refreshed.
                            FileBrowserCanvas.getActivePane().reload();
                            FileBrowserCanvas.getInactivePane().refresh();
                        } catch (Exception ex) {
                            dialog = new TextPanel(AppConfig.strings[103]);
                        }
                    } else if (cursorRow + scrollOffset == 3) {
                        // Revert to the snapshot and stay in the editor
                        AppConfig.parseSettings(savedPalette);
                    } else {
                        // Edit color
                        int color = AppConfig.palette[cursorRow + scrollOffset - 4];
                        // Unpacks 0xRRGGBB; for 0x123456 this gives red 18, green 52 and blue 86.
                        red = (color >> 16) & 0xFF;
                        green = (color >> 8) & 0xFF;
                        blue = color & 0xFF;
                        editing = true;
                    }
                    break;
            }
            repaint();
        }
    }
    protected final void onLongPress(int keyCode) {
        // heldKey and startToken are both written before start(), so the new thread reads this
        // press's values.
        heldKey = keyCode;
        // One new thread per press with a fresh token, so earlier threads stop, and a release
        // before the thread runs stops it too.
        startToken = ++repeatToken;
        new Thread(this).start();
    }
    protected final void resetState() {
        repeatToken++; // Stops any running repeat thread
    }
    /**
     * Synchronized with handleKeyPress, so the repeat thread cannot change the channels or the
     * scroll position in the middle of a draw.
     */
    protected final synchronized void paint(Graphics g) {
        g.setFont(AppConfig.font);
        // Dialog mode - draw info dialog instead
        if (dialog != null) {
            dialog.draw(g);
            return;
        }
        // RGB editing panel mode
        if (editing) {
            // Shifts the origin so the panel is drawn from local y 0; the translate below undoes
            // it so later drawing is not offset.
            g.translate(0, topOffset);
            g.setColor(0x0);
            g.drawRect(1, -1, AppConfig.screenWidth - 3, panelHeight + 1);
            g.setColor(0xF0F0F0);
            g.fillRect(2, 0, AppConfig.screenWidth - 4, panelHeight);
            // Leaves room right of each bar for a three-digit value such as 255, plus a 5-pixel
            // margin on each side.
            int barWidth = AppConfig.screenWidth - 12 - GradientUtil.measureText("888"); // width of the component bars
            // Preview rect of selected color
            g.setColor(red, green, blue);
            g.fillRect(5, 3, AppConfig.screenWidth - 10, AppConfig.lineHeight << 1);
            g.setColor(0x0);
            g.drawRect(4, 2, AppConfig.screenWidth - 9, (AppConfig.lineHeight << 1) + 1);
            // Red component
            g.setColor(red, 0, 0);
            g.fillRect(5, 6 + (AppConfig.lineHeight << 1), barWidth, AppConfig.lineHeight);
            // Anchor 20 is TOP|LEFT, so the value starts right where the bar ends.
            g.drawString(String.valueOf(red), barWidth + 5, 6 + (AppConfig.lineHeight << 1), 20);
            // Green component
            g.setColor(0, green, 0);
            g.fillRect(5, 9 + AppConfig.lineHeight * 3, barWidth, AppConfig.lineHeight);
            g.drawString(String.valueOf(green), barWidth + 5, 9 + AppConfig.lineHeight * 3, 20);
            // Blue component
            g.setColor(0, 0, blue);
            g.fillRect(5, 12 + (AppConfig.lineHeight << 2), barWidth, AppConfig.lineHeight);
            g.drawString(String.valueOf(blue), barWidth + 5, 12 + (AppConfig.lineHeight << 2), 20);
            // Hex and decimal color value
            g.setColor(0x0);
            int selectedColor = red << 16 | green << 8 | blue;
            g.drawString(Integer.toHexString(selectedColor), 5, 15 + AppConfig.lineHeight * 5, 20);
            // Anchor 24 is TOP|RIGHT, so the decimal value ends 5 pixels from the right edge.
            g.drawString(String.valueOf(selectedColor), AppConfig.screenWidth - 5, 15 + AppConfig.lineHeight * 5, 24);
            // Confirm/Cancel
            g.drawString("[确定] ", AppConfig.screenWidth / 4, panelHeight - AppConfig.lineHeight, 17);
            g.drawString(" [取消]", AppConfig.screenWidth * 3 / 4, panelHeight - AppConfig.lineHeight, 17);
            g.translate(0, -topOffset);
        } else {
            // Item list
            GradientUtil.drawGradientBand(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight, AppConfig.palette[0], AppConfig.palette[1], AppConfig.palette[2]);
            g.setColor(AppConfig.palette[3]);
            g.drawString(AppConfig.strings[104], 1, 0, 20);
            g.setColor(AppConfig.palette[5]);
            g.fillRect(0, AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight - AppConfig.lineHeight);
            // The highlight sits behind cursorRow; rowPitch is the y of the first list row.
            GradientUtil.drawThemeGradient(g, 0, AppConfig.rowPitch + (cursorRow) * AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.rowPitch + (cursorRow) * AppConfig.lineHeight + AppConfig.lineHeight - 1);
            // Reading items[i + scrollOffset] stays in range because scrolling keeps scrollOffset
            // at most items.length - lineCount.
            int visibleItems = Math.min(items.length, AppConfig.lineCount);
            g.setColor(AppConfig.palette[22]);
            for (int i = 0; i < visibleItems; i++) {
                // Action rows 0 to 3 have no swatch.
                if (i + scrollOffset > 3) {
                    // Color swatch
                    g.setColor(AppConfig.palette[i + scrollOffset - 4]);
                    g.fillRect(AppConfig.screenWidth - AppConfig.lineHeight - AppConfig.halfLineHeight, AppConfig.rowPitch + i * AppConfig.lineHeight + AppConfig.halfLineHeight / 2, AppConfig.lineHeight, AppConfig.halfLineHeight);
                    // For palette[5] within 0 to 0xFFFFFF, this inverts each channel, so 0x202020
                    // gives a 0xDFDFDF outline.
                    g.setColor(0xFFFFFF - AppConfig.palette[5]);
                    g.drawRect(AppConfig.screenWidth - AppConfig.lineHeight - AppConfig.halfLineHeight - 1, AppConfig.rowPitch + i * AppConfig.lineHeight + AppConfig.halfLineHeight / 2 - 1, AppConfig.lineHeight + 1, AppConfig.halfLineHeight + 1);
                    // Restores the text color after the swatch changed it.
                    g.setColor(AppConfig.palette[22]);
                }
                g.drawString(items[i + scrollOffset], 0, AppConfig.rowPitch + AppConfig.lineHeight * i, 20);
            }
        }
    }
    public final void run() {
        // The token is copied once, so a later press or resetState, which moves repeatToken, ends
        // this loop.
        int myToken = startToken;
        // The start interval is 80 ms while editing and 150 ms in navigation. editing is read only
        // once here, so switching mode mid-hold keeps the old timing.
        int repeatInterval = editing ? 80 : 150;
        int tickCount = 0;
        while (myToken == repeatToken) {
            // handleKeyPress runs on this thread, not the UI thread, and calls repaint itself.
            handleKeyPress(heldKey);
            // An interrupted sleep is ignored and the loop goes on.
            try {
                Thread.sleep(repeatInterval);
            } catch (Exception ex) {
            }
            // Speed up the repeat after a few ticks
            if (++tickCount == 10 && editing) {
                repeatInterval = 20;
            } else if (tickCount == 5 && !editing) {
                repeatInterval = 100;
            }
        }
    }
}

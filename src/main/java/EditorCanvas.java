/*
 * Runs a full-screen keypad text editor: it turns key events into edits on an Owner and draws the
 * visible lines, the selection highlight, the cursor and a status bar. Digit keys go through
 * handleKeyAction, which composes multi-tap letters in modes 0 and 1, inserts digits in mode 2, or
 * runs shortcuts in mode 3. Keys above 9 go through handleKeyPress for movement, mode switching,
 * selection, delete and newline. Held navigation or delete keys start a thread running run(),
 * which replays handleKeyPress until a tick counter moves on. Text entry, find and save-as use
 * LCDUI screens whose commands are told apart by priority in commandAction. Setting cursorSnapshot
 * to -1 makes the next paint redraw everything instead of only the cursor row.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditorCanvas extends BaseCanvas implements Runnable, CommandListener {
    int pendingAction = 0;
    /**
     * Raised by resetState and by every new held-key repeat. A repeat thread keeps going only
     * while the value it was handed still equals this counter. It is volatile so repeat threads
     * see the change.
     */
    private volatile int timerTicks = 0;
    /**
     * The counter value handed to the repeat thread that onLongPress starts. run copies it once,
     * at the start.
     */
    private volatile int repeatTicket;
    /**
     * Position in the current key's character cycle in letter modes. It goes back to 0 when a
     * different digit is pressed, when any key above 9 is handled, or when Right ends composing.
     */
    int charIndex = 0;
    // -888 means "no key"
    private int lastKey = -888;
    /**
     * Key that run replays while it is held. resetState puts it back to -888.
     */
    private int pendingKey = -888;
    /**
     * Input mode that key 14 or key 15 restores when leaving mode 3.
     */
    private int savedMode;
    // Scroll/cursor state at the last full repaint; -1 forces a full repaint
    int[] cursorSnapshot = new int[]{-1, -1, -1};
    /**
     * Holds the lines, the cursor and scroll fields (topLine, screenRow, column, scrollX) and the
     * selection state that paint reads.
     */
    Owner editor;
    /**
     * Started on a new thread after each multi-tap letter is inserted.
     */
    private KeyRepeatTask tickTask = new KeyRepeatTask(this);
    /**
     * inputBox, inputField and optionGroup are set only while an LCDUI input screen is showing;
     * commandAction nulls all three.
     */
    private TextBox inputBox;
    private TextField inputField;
    private ChoiceGroup optionGroup;
    private SettingsMenu menu;
    AppController app;
    /**
     * Set when a key dismisses a message, so the next action or long-press event is swallowed
     * instead of editing the text.
     */
    private boolean skipNextKey = false;
    /**
     * While true, paint draws the message over a full editor redraw and then clears the flag.
     * After that, paint shows the message alone until a key dismisses it.
     */
    boolean showingDialog = false;
    /**
     * Set by every editing path. Only a successful save in commandAction clears it.
     */
    boolean modified = false;
    /**
     * Set just before app.perform(0) when a confirmation message is answered with key 17 or 19.
     */
    boolean closeAfterSave = false;
    /**
     * True while the character just before the cursor is a multi-tap candidate that the next press
     * of the same key replaces.
     */
    boolean composing = false;
    boolean menuOpen = false;
    /**
     * When false, paint draws only the menu and none of the editor.
     */
    boolean editorActive = true;
    /**
     * Set when a find runs. The next arrow key then turns off editor.selecting and clears this
     * flag.
     */
    private boolean hasPendingText = false;
    /**
     * Static, so the last search text is shared by every instance and lasts while the class stays
     * loaded.
     */
    private static String findText = "";
    /**
     * Charset used by getTextBytes to encode the whole text.
     */
    String encoding = "UTF-8";
    /**
     * Nonzero while the shown message expects an answer: 17 or 19 for one choice, 18 for the
     * other.
     */
    int confirmMode = 0;
    /**
     * Indexed by editor.inputMode, so modes 0 to 3 each need an entry here.
     */
    private String[] modeLabels = new String[]{"abc", "ABC", "123", AppConfig.strings[159]};
    private Calendar clock = Calendar.getInstance(TimeZone.getDefault());
    /**
     * These sizes are static and set by every constructor, so the newest canvas's measurements
     * apply to all instances.
     */
    static int screenWidth;
    private static int screenHeight;
    private static int lineHeight;
    /**
     * One text row is kept for the status bar. For example, a 320-pixel screen with 16-pixel rows
     * gives 20 - 1 = 19 rows.
     */
    static int visibleRows;
    public TextPanel message;

    /**
     * Encodes the editor's full text with the current encoding. An unsupported-charset exception
     * passes through rethrow unchanged and unchecked.
     */
    public final byte[] getTextBytes() {
        try {
            return this.editor.getText().getBytes(this.encoding);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Measures the canvas, opens the file in an Owner and builds the menu tree. A MenuItem given
     * an int is a leaf whose number identifies the action; one given an array is a submenu.
     */
    public EditorCanvas(String path, AppController app) {
        this.setFullScreenMode(true);
        this.app = app;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        lineHeight = AppConfig.fontHeight;
        visibleRows = screenHeight / lineHeight - 1;
        this.editor = new Owner(path);
        // Two submenus, each with a UTF-8 entry and an entry labelled by the last string in the
        // table. The leaf ids are 121/122 and 131/132.
        MenuItem[] encodingItems = new MenuItem[]{new MenuItem((new StringBuffer()).append(AppConfig.strings[160]).append("..").toString(), new MenuItem[]{new MenuItem("UTF-8", 121), new MenuItem(AppConfig.strings[AppConfig.strings.length - 1], 122)}), new MenuItem((new StringBuffer()).append(AppConfig.strings[161]).append("..").toString(), new MenuItem[]{new MenuItem("UTF-8", 131), new MenuItem(AppConfig.strings[AppConfig.strings.length - 1], 132)})};
        MenuItem[] editItems = new MenuItem[]{new MenuItem(AppConfig.strings[162], 21), new MenuItem(AppConfig.strings[163], 22), new MenuItem(AppConfig.strings[164], 23), new MenuItem(AppConfig.strings[165], 24), new MenuItem(AppConfig.strings[166], 25), new MenuItem(AppConfig.strings[167], 26)};
        MenuItem[] optionItems = new MenuItem[]{new MenuItem(AppConfig.strings[168], 31), new MenuItem(AppConfig.strings[169], 32), new MenuItem(AppConfig.strings[170], 33), new MenuItem(AppConfig.strings[171], 34)};
        MenuItem[] searchItems = new MenuItem[]{new MenuItem(AppConfig.strings[172], 41), new MenuItem(AppConfig.strings[61], 42)};
        // The root entries here are the ones the second constructor omits: the first string 160
        // entry and the submenu of encoding choices.
        MenuItem[] rootItems = new MenuItem[]{new MenuItem(AppConfig.strings[160], 11), new MenuItem(AppConfig.strings[25], encodingItems), new MenuItem(AppConfig.strings[173], editItems), new MenuItem(AppConfig.strings[61], searchItems), new MenuItem(AppConfig.strings[174], optionItems), new MenuItem(AppConfig.strings[60], 5)};
        this.menu = new SettingsMenu(this, rootItems);
    }

    /**
     * This constructor leaves app null and builds a menu without the first two root entries;
     * handleKeyPress and the save path dereference app, so those paths need the other constructor.
     */
    public EditorCanvas(String path) {
        // Same measurements and submenus as the other constructor, except that app stays null.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        lineHeight = AppConfig.fontHeight;
        visibleRows = screenHeight / lineHeight - 1;
        this.editor = new Owner(path);
        MenuItem[] editItems = new MenuItem[]{new MenuItem(AppConfig.strings[162], 21), new MenuItem(AppConfig.strings[163], 22), new MenuItem(AppConfig.strings[164], 23), new MenuItem(AppConfig.strings[165], 24), new MenuItem(AppConfig.strings[166], 25), new MenuItem(AppConfig.strings[167], 26)};
        MenuItem[] optionItems = new MenuItem[]{new MenuItem(AppConfig.strings[168], 31), new MenuItem(AppConfig.strings[169], 32), new MenuItem(AppConfig.strings[170], 33), new MenuItem(AppConfig.strings[171], 34)};
        MenuItem[] searchItems = new MenuItem[]{new MenuItem(AppConfig.strings[172], 41), new MenuItem(AppConfig.strings[61], 42)};
        MenuItem[] rootItems = new MenuItem[]{new MenuItem(AppConfig.strings[173], editItems), new MenuItem(AppConfig.strings[61], searchItems), new MenuItem(AppConfig.strings[174], optionItems), new MenuItem(AppConfig.strings[60], 5)};
        this.menu = new SettingsMenu(this, rootItems);
    }

    /**
     * Synchronized with handleKeyPress, so a repeat thread cannot change cursor state in the
     * middle of a paint. The message-only and menu-only screens are checked first. The editor view
     * is fully redrawn only when scroll state changed or a menu or dialog is on top; otherwise
     * only the cursor row and the status bar are redrawn.
     */
    protected final synchronized void paint(Graphics g) {
        g.setFont(AppConfig.font);
        if (!this.showingDialog && this.message != null) {
            this.message.draw(g);
        } else if (!this.editorActive) {
            this.menu.draw(g, 2, 3);
        } else {
            int textWidth;
            Snapshot snap;
            int rowCount;
            // When the cursor would fall past the right edge, the view shifts left by one pixel.
            // Only one step happens per paint, so a large overrun takes several paints to catch
            // up.
            if ((textWidth = AppConfig.font.substringWidth(this.editor.currentLine(), 0, this.editor.column)) + this.editor.scrollX >= screenWidth) {
                --this.editor.scrollX;
            }

            // Cursor x on screen. For example, a text width of 50 with scrollX at -10 gives 40.
            int curX = textWidth + this.editor.scrollX;
            snap = this.editor.lines;
            // Rows actually drawn; this is fewer than visibleRows when the document is short.
            rowCount = Math.min(visibleRows, snap.items.size());
            // Moves the origin back to the top-left corner, undoing any translation left on the
            // Graphics object.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            if (this.editor.scrollX != this.cursorSnapshot[0] || this.editor.topLine != this.cursorSnapshot[1] || this.editor.screenRow != this.cursorSnapshot[2] || this.menuOpen || this.showingDialog) {
                this.cursorSnapshot[0] = this.editor.scrollX;
                this.cursorSnapshot[1] = this.editor.topLine;
                this.cursorSnapshot[2] = this.editor.screenRow;
                // Clears the screen, then paints the highlight band behind the cursor row before
                // any text goes on top.
                g.setColor(AppConfig.palette[25]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(AppConfig.palette[29]);
                g.fillRect(0, this.editor.screenRow * lineHeight, screenWidth, lineHeight);
                // A scroll bar three pixels wide at the right edge appears only when the lines do
                // not fit on screen.
                if ((snap = this.editor.lines).items.size() > visibleRows) {
                    g.setColor(AppConfig.palette[25]);
                    int barHeight = screenHeight - AppConfig.fontHeight;
                    int thumbHeight;
                    // Thumb height is proportional to the visible share, with a minimum of 10. For
                    // example, a 300-pixel span with 19 rows and 100 lines gives 5700 / 100 = 57.
                    if ((thumbHeight = (AppConfig.screenHeight - AppConfig.fontHeight) * visibleRows / (snap = this.editor.lines).items.size()) < 10) {
                        thumbHeight = 10;
                    }

                    g.fillRect(screenWidth - 3, 0, 3, barHeight);
                    g.setColor(AppConfig.palette[6]);
                    snap = this.editor.lines;
                    // The thumb top scales the cursor's line index over size - 1 lines. The first
                    // line puts the thumb at the top and the last line puts it flush with the
                    // bottom of the bar.
                    g.fillRect(screenWidth - 3, (barHeight - thumbHeight) * this.editor.currentLineIndex() / (snap.items.size() - 1), 3, thumbHeight);
                }

                // Highlights the pending multi-tap character just left of the cursor. This relies
                // on column being at least 1, which holds right after an insert.
                if (this.composing) {
                    g.setColor(AppConfig.palette[28]);
                    int charW = AppConfig.font.charWidth(this.editor.currentLine().charAt(this.editor.column - 1));
                    g.fillRect(curX - charW, this.editor.screenRow * lineHeight, charW, lineHeight);
                } else if (this.editor.selecting) {
                    g.setColor(AppConfig.palette[28]);
                    // rel is 0 when the cursor line is above the anchor line, 2 when it is below,
                    // and 1 when both are on the same line.
                    int curRow = this.editor.topLine + this.editor.screenRow;
                    byte rel;
                    if (curRow < this.editor.anchorLine) {
                        rel = 0;
                    } else if (curRow > this.editor.anchorLine) {
                        rel = 2;
                    } else {
                        rel = 1;
                    }

                    for (int row = 0; row < rowCount; ++row) {
                        // The anchor's x position, including scroll. It is the same for every row
                        // of the loop.
                        int anchorX = this.editor.scrollX + AppConfig.font.substringWidth(this.editor.lineAt(this.editor.anchorLine), 0, this.editor.anchorColumn);
                        switch (rel) {
                            // Cursor above anchor: the cursor row is filled from the cursor to the
                            // line end, the anchor row from the left edge to the anchor, and rows
                            // between them in full. Each fill is clipped to screenWidth.
                            case 0:
                                if (this.editor.topLine + row == curRow) {
                                    g.fillRect(curX, row * lineHeight, Math.min(screenWidth, AppConfig.font.stringWidth(this.editor.lineAt(this.editor.topLine + row)) + this.editor.scrollX) - curX, lineHeight);
                                } else if (this.editor.topLine + row == this.editor.anchorLine) {
                                    g.fillRect(0, row * lineHeight, anchorX, lineHeight);
                                } else if (this.editor.topLine + row > curRow && this.editor.topLine + row < this.editor.anchorLine) {
                                    g.fillRect(0, row * lineHeight, Math.min(screenWidth, AppConfig.font.stringWidth(this.editor.lineAt(this.editor.topLine + row)) + this.editor.scrollX), lineHeight);
                                }
                                break;
                            // Same line: the fill spans between cursor and anchor in whichever
                            // order they lie. Nothing is drawn when they coincide.
                            case 1:
                                if (this.editor.topLine + row == curRow) {
                                    if (curX > anchorX) {
                                        g.fillRect(Math.max(anchorX, 0), row * lineHeight, curX - Math.max(anchorX, 0), lineHeight);
                                    } else if (curX < anchorX) {
                                        g.fillRect(curX, row * lineHeight, Math.min(anchorX, screenWidth) - curX, lineHeight);
                                    }
                                }
                                break;
                            // Cursor below anchor, the mirror of case 0: the anchor row is filled
                            // from the anchor to the line end and the cursor row from the left
                            // edge to the cursor.
                            case 2:
                                if (this.editor.topLine + row == this.editor.anchorLine) {
                                    g.fillRect(anchorX, row * lineHeight, Math.min(screenWidth, AppConfig.font.stringWidth(this.editor.lineAt(this.editor.topLine + row)) + this.editor.scrollX) - anchorX, lineHeight);
                                } else if (this.editor.topLine + row == curRow) {
                                    g.fillRect(0, row * lineHeight, curX, lineHeight);
                                } else if (this.editor.topLine + row < curRow && this.editor.topLine + row > this.editor.anchorLine) {
                                    g.fillRect(0, row * lineHeight, Math.min(screenWidth, AppConfig.font.stringWidth(this.editor.lineAt(this.editor.topLine + row)) + this.editor.scrollX), lineHeight);
                                }
                        }
                    }
                }

                // Text is drawn after every highlight so that it stays on top of the bands.
                g.setColor(AppConfig.palette[26]);

                for (int row = 0; row < rowCount; ++row) {
                    this.editor.drawLine(g, row);
                }

                // The cursor is a one-pixel vertical line spanning the row height.
                g.setColor(AppConfig.palette[27]);
                g.drawLine(curX, this.editor.screenRow * lineHeight, curX, this.editor.screenRow * lineHeight + lineHeight - 1);
                // Status bar: a 1-based "line , column" at the left, the mode label at the right,
                // and either the selected length or the clock in the centre. Anchors 20, 24 and 17
                // are TOP|LEFT, TOP|RIGHT and TOP|HCENTER.
                g.setColor(AppConfig.palette[30]);
                g.fillRect(0, screenHeight - lineHeight, screenWidth, screenHeight);
                g.setColor(AppConfig.palette[31]);
                g.drawString((new StringBuffer()).append("").append(this.editor.screenRow + this.editor.topLine + 1).append(" , ").append(this.editor.column + 1).toString(), 2, screenHeight - lineHeight, 20);
                g.drawString(this.modeLabels[this.editor.inputMode], screenWidth - 2, screenHeight - lineHeight, 24);
                if (this.editor.selecting) {
                    g.drawString((new StringBuffer()).append(AppConfig.strings[175]).append(this.editor.selectedText().length()).toString(), screenWidth / 2, screenHeight - lineHeight, 17);
                } else {
                    g.drawString(this.currentTimeText(), screenWidth / 2, screenHeight - lineHeight, 17);
                }

                // The menu is drawn over the finished editor view, which is why an open menu
                // forces this full-redraw path.
                if (this.menuOpen) {
                    this.menu.draw(g, 2, 3);
                }

                // Clearing showingDialog here means later paints take the first branch and show
                // the message alone.
                if (this.showingDialog && this.message != null) {
                    this.message.draw(g);
                    this.showingDialog = false;
                }
            } else {
                // Scroll state unchanged: repaint only the cursor line and the status bar
                g.setColor(AppConfig.palette[25]);
                // Paints the scroll bar strip in the background colour before the cursor row is
                // redrawn.
                g.fillRect(screenWidth - 3, 0, 3, screenHeight - AppConfig.fontHeight);
                g.setColor(AppConfig.palette[29]);
                g.fillRect(0, this.editor.screenRow * lineHeight, screenWidth, lineHeight);
                if (this.composing) {
                    g.setColor(AppConfig.palette[28]);
                    int charW = AppConfig.font.charWidth(this.editor.currentLine().charAt(this.editor.column - 1));
                    g.fillRect(curX - charW, this.editor.screenRow * lineHeight, charW, lineHeight);
                } else if (this.editor.selecting) {
                    // In this path only the cursor row's part of the selection is repainted. Other
                    // rows keep what the last full redraw drew.
                    g.setColor(AppConfig.palette[28]);
                    int curRow = this.editor.topLine + this.editor.screenRow;
                    byte rel;
                    if (curRow < this.editor.anchorLine) {
                        rel = 0;
                    } else if (curRow > this.editor.anchorLine) {
                        rel = 2;
                    } else {
                        rel = 1;
                    }

                    for (int row = 0; row < rowCount; ++row) {
                        int anchorX = this.editor.scrollX + AppConfig.font.substringWidth(this.editor.lineAt(this.editor.anchorLine), 0, this.editor.anchorColumn);
                        switch (rel) {
                            case 0:
                                if (this.editor.topLine + row == curRow) {
                                    g.fillRect(curX, row * lineHeight, Math.min(screenWidth, AppConfig.font.stringWidth(this.editor.lineAt(this.editor.topLine + row)) + this.editor.scrollX) - curX, lineHeight);
                                }
                                break;
                            case 1:
                                if (this.editor.topLine + row == curRow) {
                                    if (curX > anchorX) {
                                        g.fillRect(Math.max(anchorX, 0), row * lineHeight, curX - Math.max(anchorX, 0), lineHeight);
                                    } else if (curX < anchorX) {
                                        g.fillRect(curX, row * lineHeight, Math.min(anchorX, screenWidth) - curX, lineHeight);
                                    }
                                }
                                break;
                            case 2:
                                if (this.editor.topLine + row == curRow) {
                                    g.fillRect(0, row * lineHeight, curX, lineHeight);
                                }
                        }
                    }
                }

                g.setColor(AppConfig.palette[26]);
                this.editor.drawLine(g, this.editor.screenRow);
                g.setColor(AppConfig.palette[27]);
                g.drawLine(curX, this.editor.screenRow * lineHeight, curX, this.editor.screenRow * lineHeight + lineHeight - 1);
                g.setColor(AppConfig.palette[30]);
                g.fillRect(0, screenHeight - lineHeight, screenWidth, AppConfig.fontHeight);
                g.setColor(AppConfig.palette[31]);
                g.drawString((new StringBuffer()).append("").append(this.editor.screenRow + this.editor.topLine + 1).append(" , ").append(this.editor.column + 1).toString(), 2, screenHeight - lineHeight, 20);
                g.drawString(this.modeLabels[this.editor.inputMode], screenWidth - 2, screenHeight - lineHeight, 24);
                if (this.editor.selecting) {
                    g.drawString((new StringBuffer()).append(AppConfig.strings[175]).append(this.editor.selectedText().length()).toString(), screenWidth / 2, screenHeight - lineHeight, 17);
                } else {
                    g.drawString(this.currentTimeText(), screenWidth / 2, screenHeight - lineHeight, 17);
                }
            }
        }
    }

    /**
     * Handles keys above 9 and is also called by the repeat thread. While a message is shown, a
     * key either answers the confirmation or dismisses the message. Keys 9 and below, and unknown
     * keys, return without repainting.
     */
    protected final synchronized void handleKeyPress(int key) {
        if (this.message != null) {
            if (this.confirmMode != 0) {
                // With a confirmation pending, 17 or 19 takes the perform(0) route and 18 takes
                // perform(3). These need app to be non-null.
                if (key == 17 || key == 19) {
                    this.closeAfterSave = true;
                    this.app.perform(0);
                    return;
                }

                if (key == 18) {
                    this.app.perform(3);
                    return;
                }

                // Any other key cancels the confirmation, and then the message is dismissed like a
                // plain notice.
                this.confirmMode = 0;
            }

            this.message = null;
            this.skipNextKey = true;
            // After the message is gone, a full redraw is needed to restore the editor view under
            // it.
            this.cursorSnapshot[0] = this.cursorSnapshot[1] = this.cursorSnapshot[2] = -1;
            this.repaint();
        } else if (!this.menuOpen) {
            if (key > 9) {
                this.charIndex = 0;
                switch (key) {
                    // Keys 10 to 13 move up, down, left and right. Each first ends a selection
                    // left by a find.
                    case 10:
                        if (this.hasPendingText) {
                            this.editor.selecting = false;
                            this.hasPendingText = false;
                        }

                        this.editor.moveUp();
                        break;
                    case 11:
                        if (this.hasPendingText) {
                            this.editor.selecting = false;
                            this.hasPendingText = false;
                        }

                        this.editor.moveDown();
                        break;
                    case 12:
                        if (this.hasPendingText) {
                            this.editor.selecting = false;
                            this.hasPendingText = false;
                        }

                        this.editor.moveLeft();
                        break;
                    case 13:
                        if (this.hasPendingText) {
                            this.editor.selecting = false;
                            this.hasPendingText = false;
                        }

                        // Right while composing ends the multi-tap cycle instead of moving the
                        // cursor.
                        if (!this.composing) {
                            this.editor.moveRight();
                        } else {
                            this.charIndex = 0;
                        }
                        break;
                    // Key 14 toggles shortcut mode 3 and remembers the mode it came from.
                    case 14:
                        if (this.editor.inputMode == 3) {
                            this.editor.inputMode = this.savedMode;
                        } else {
                            this.savedMode = this.editor.inputMode;
                            this.editor.inputMode = 3;
                        }
                        break;
                    // Key 15 cycles 0 → 1 → 2 → 0, so from mode 2 (greater than 1) it wraps to 0.
                    // From mode 3 it returns to the saved mode.
                    case 15:
                        if (this.editor.inputMode == 3) {
                            this.editor.inputMode = this.savedMode;
                        } else if (this.editor.inputMode > 1) {
                            this.editor.inputMode = 0;
                        } else {
                            ++this.editor.inputMode;
                        }
                        break;
                    // A selection toggle changes highlights on many rows, so the full redraw is
                    // forced.
                    case 16:
                        this.hasPendingText = false;
                        this.cursorSnapshot[0] = this.cursorSnapshot[1] = this.cursorSnapshot[2] = -1;
                        this.editor.toggleSelection();
                        break;
                    // Keys 18 and 20 delete backward. The sum is zero at column 0 of the first
                    // line, where there is nothing before the cursor to delete.
                    case 18:
                    case 20:
                        if (this.editor.column + this.editor.topLine + this.editor.screenRow != 0) {
                            this.modified = true;
                            this.editor.deleteBackward();
                        }
                        break;
                    case 19:
                        this.modified = true;
                        this.editor.insert("\n");
                        break;
                    default:
                        return;
                }

                // Every handled key above 9 ends multi-tap composition, so the next digit starts a
                // new character.
                this.composing = false;
            }

            if (key > 9) {
                this.repaint();
            }

        }
    }

    /**
     * The open menu gets keys first. Then a swallowed key is dropped, and key 17 opens the menu.
     * Only digits 0 to 9 edit the text or run shortcuts, and only they repaint here.
     */
    protected final void handleKeyAction(int key) {
        if (this.menuOpen) {
            this.menu.handleKey(key);
            this.repaint();
        } else if (this.skipNextKey) {
            this.skipNextKey = false;
        } else if (key == 17) {
            this.menuOpen = true;
            this.repaint();
        } else {
            if (key >= 0 && key < 10) {
                // A different digit commits the pending character; the next press of the new key
                // starts its own cycle at index 0.
                if (key != this.lastKey) {
                    this.composing = false;
                    this.charIndex = 0;
                    this.lastKey = key;
                }

                EditorCanvas self = this;
                // Keys 7 and 9 cycle through five characters, the others through four
                if (key != 7 && key != 9) {
                    // The wrap happens before the character is read. For example, a fifth press of
                    // key 2 resets the index from 4 to 0 and shows the first character again.
                    if (self.charIndex > 3) {
                        self.charIndex = 0;
                    }
                } else if (self.charIndex > 4) {
                    self.charIndex = 0;
                }

                switch (self.editor.inputMode) {
                    // Modes 0 and 1 differ only in lowercasing. keyChars is indexed from key 1,
                    // because key 0 always inserts a space.
                    case 0:
                        self.modified = true;
                        if (key == 0) {
                            self.editor.insert(" ");
                        } else {
                            // Replaces the previous candidate instead of adding after it.
                            // charIndex++ then moves on to the next character for the following
                            // press.
                            if (self.composing) {
                                self.editor.deleteBackward();
                            }

                            self.editor.insert((new StringBuffer()).append("").append(Owner.keyChars[key - 1].toLowerCase().charAt(self.charIndex++)).toString());
                            self.composing = true;
                            (new Thread(self.tickTask)).start();
                        }
                        break;
                    case 1:
                        self.modified = true;
                        if (key == 0) {
                            self.editor.insert(" ");
                        } else {
                            if (self.composing) {
                                self.editor.deleteBackward();
                            }

                            self.editor.insert((new StringBuffer()).append("").append(Owner.keyChars[key - 1].charAt(self.charIndex++)).toString());
                            self.composing = true;
                            (new Thread(self.tickTask)).start();
                        }
                        break;
                    // Mode 2 inserts the digit itself, with no composition.
                    case 2:
                        self.modified = true;
                        self.editor.insert((new StringBuffer()).append("").append(key).toString());
                        break;
                    // Mode 3 maps digits to commands: 0 find next, 1 selection, 2 copy, 3 cut, 4
                    // page up, 5 edit box, 6 page down, 7 start, 8 find form and 9 end.
                    case 3:
                        switch (key) {
                            case 0:
                                self.findNext();
                                break;
                            case 1:
                                self.hasPendingText = false;
                                self.cursorSnapshot[0] = self.cursorSnapshot[1] = self.cursorSnapshot[2] = -1;
                                self.editor.toggleSelection();
                                break;
                            case 2:
                                self.editor.copySelection();
                                self.cursorSnapshot[0] = self.cursorSnapshot[1] = self.cursorSnapshot[2] = -1;
                                break;
                            case 3:
                                self.modified = true;
                                self.editor.cutSelection();
                                self.cursorSnapshot[0] = self.cursorSnapshot[1] = self.cursorSnapshot[2] = -1;
                                break;
                            // The first press moves the cursor to the top visible row. A second
                            // press scrolls up a page, clamped at 0: topLine 5 with 19 rows gives
                            // -14, which becomes 0.
                            case 4:
                                if (self.editor.screenRow != 0) {
                                    self.editor.screenRow = 0;
                                } else {
                                    Snapshot snap;
                                    if ((snap = self.editor.lines).items.size() > visibleRows) {
                                        self.editor.topLine -= visibleRows;
                                        if (self.editor.screenRow + self.editor.topLine < 0) {
                                            self.editor.topLine = 0;
                                        }
                                    }
                                }

                                // Both page moves put the cursor at column 0 with no horizontal
                                // scroll, and record that column for later vertical moves.
                                self.editor.column = 0;
                                self.editor.scrollX = 0;
                                self.editor.rememberColumn();
                                break;
                            case 5:
                                self.openInputBox();
                                break;
                            // The first press moves the cursor to the bottom row, and a second
                            // scrolls down a page. With 100 lines and 19 rows, topLine 70 becomes
                            // 89; since 89 + 19 is at least 100, it is clamped to 81 so the last
                            // page fills the screen.
                            case 6:
                                Snapshot snap;
                                if ((snap = self.editor.lines).items.size() > visibleRows) {
                                    if (self.editor.screenRow != visibleRows - 1) {
                                        self.editor.screenRow = visibleRows - 1;
                                    } else {
                                        self.editor.topLine += visibleRows;
                                        if (self.editor.topLine + visibleRows >= (snap = self.editor.lines).items.size()) {
                                            snap = self.editor.lines;
                                            self.editor.topLine = snap.items.size() - visibleRows;
                                        }
                                    }
                                } else {
                                    // When the whole document fits on screen, the cursor goes
                                    // straight to the last line.
                                    snap = self.editor.lines;
                                    self.editor.screenRow = snap.items.size() - 1;
                                }

                                self.editor.column = 0;
                                self.editor.scrollX = 0;
                                self.editor.rememberColumn();
                                break;
                            case 7:
                                self.editor.jumpToStart();
                                break;
                            case 8:
                                self.openFindForm();
                                break;
                            case 9:
                                self.editor.jumpToEnd();
                        }
                }

                this.repaint();
            }

        }
    }

    /**
     * Long presses are ignored while an input screen is open. Held navigation or delete keys start
     * a repeat. While a message is shown, those keys take the other branch instead, and only its
     * mode 3 keys 2 and 5 have an effect.
     */
    protected final void onLongPress(int key) {
        if (this.skipNextKey) {
            this.skipNextKey = false;
        } else if (this.inputBox == null && this.inputField == null) {
            if (this.message != null || key != 10 && key != 11 && key != 12 && key != 13 && key != 20 && key != 18) {
                // In mode 3, holding 5 opens an empty text box and holding 2 pastes.
                if (this.editor.inputMode == 3) {
                    if (key == 5) {
                        this.openNewTextBox();
                    } else if (key == 2) {
                        this.cursorSnapshot[0] = this.cursorSnapshot[1] = this.cursorSnapshot[2] = -1;
                        this.modified = true;
                        this.editor.paste();
                        this.repaint();
                    }
                } else if (key >= 0 && key < 10 && !this.menuOpen && this.editor.inputMode != 3) {
                    this.modified = true;
                    this.editor.insert((new StringBuffer()).append("").append(key).toString());
                    this.composing = false;
                    this.repaint();
                }

            } else {
                // Held navigation/delete key: repeat it on a background thread
                this.pendingKey = key;
                // The new ticket raises the counter, so any older repeat thread sees a mismatch
                // and stops; only the newest repeat runs.
                this.repeatTicket = ++this.timerTicks;
                (new Thread(this)).start();
            }
        }
    }

    /**
     * Raising the counter ends any running repeat at its next check.
     */
    protected final void resetState() {
        ++this.timerTicks;
        this.pendingKey = -888;
    }

    /**
     * With a selection, the box holds the selected text and OK has priority 0, which inserts the
     * edited text at the cursor. Without one, it holds the current line and OK has priority 1,
     * which inserts it as a new line. The 88888 is the box's maximum size.
     */
    private void openInputBox() {
        if (this.editor.selecting) {
            this.inputBox = new TextBox(AppConfig.strings[166], this.editor.selectedText(), 88888, TextField.ANY);
            this.inputBox.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        } else {
            this.inputBox = new TextBox(AppConfig.strings[179], this.editor.currentLine(), 88888, TextField.ANY);
            this.inputBox.addCommand(new Command(AppConfig.strings[82], Command.OK, 1));
        }

        // Back uses priority 4, which commandAction only answers with its shared steps.
        this.inputBox.addCommand(new Command(AppConfig.strings[60], Command.BACK, 4));
        this.inputBox.setCommandListener(this);
        MT.display.setCurrent(this.inputBox);
    }

    private void openNewTextBox() {
        // OK uses priority 0, so whatever is typed is inserted at the cursor.
        this.inputBox = new TextBox(AppConfig.strings[167], null, 1500, TextField.ANY);
        this.inputBox.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        this.inputBox.addCommand(new Command(AppConfig.strings[60], Command.BACK, 4));
        this.inputBox.setCommandListener(this);
        MT.display.setCurrent(this.inputBox);
    }

    /**
     * Repeats the last search with the last case setting. Nothing happens until a non-empty search
     * has been entered.
     */
    private void findNext() {
        if (findText.length() > 0) {
            this.hasPendingText = true;
            this.editor.find(findText);
        }

    }

    private void openFindForm() {
        String[] labels = new String[]{AppConfig.strings[57], AppConfig.strings[180]};
        // Both options can be checked on their own.
        this.optionGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, labels, null);
        // Option 0 mirrors Owner.keepCase. Option 1 is read in commandAction to restart the search
        // from the top.
        this.optionGroup.setSelectedIndex(0, Owner.keepCase);
        // The field starts with the selection if there is one, otherwise with the last search
        // text.
        this.inputField = new TextField(null, this.editor.selecting ? this.editor.selectedText() : findText, 1500, TextField.ANY);
        Form form;
        (form = new Form(AppConfig.strings[61])).append(this.inputField);
        form.append(this.optionGroup);
        form.append(AppConfig.strings[176]);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 2));
        form.addCommand(new Command(AppConfig.strings[60], Command.BACK, 4));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    /**
     * Formats the current local time as zero-padded 24-hour HH:MM. For example, 9:05 AM gives
     * "09:05".
     */
    private String currentTimeText() {
        this.clock.setTime(new Date());
        // HOUR is 0-11, so adding 12 for PM gives 0-23, e.g. 3 PM gives 15.
        int hour = this.clock.get(Calendar.HOUR);
        int minute = this.clock.get(Calendar.MINUTE);
        if (this.clock.get(Calendar.AM_PM) == Calendar.PM) {
            hour += 12;
        }

        String hourPad = hour < 10 ? "0" : "";
        String minutePad = minute < 10 ? "0" : "";
        return (new StringBuffer()).append(hourPad).append(hour).append(":").append(minutePad).append(minute).toString();
    }

    public final void run() {
        // Repeats until resetState() or another held key advances the tick counter past the ticket
        // taken when this repeat started
        int ticket = this.repeatTicket;

        // The loop has no other exit, so a repeat ends only when the counter moves on; a stop
        // during a step is seen at the next check.
        while (ticket == this.timerTicks) {
            // pendingKey may already be -888 here after resetState(); handleKeyPress treats it as a
            // key below 10 and does nothing visible.
            this.handleKeyPress(this.pendingKey);

            // The 200 ms pause sets the repeat rate to about five steps per second. An interrupt
            // only shortens one pause.
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Forces a full redraw and shows the canvas again before acting, so every command, including
     * Back, returns to the editor. The command's priority selects the action.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.cursorSnapshot[0] = this.cursorSnapshot[1] = this.cursorSnapshot[2] = -1;
        MT.display.setCurrent(this);
        switch (command.getPriority()) {
            case 0:
                this.modified = true;
                this.editor.insert(this.inputBox.getString());
                break;
            // Inserts an empty line at the cursor's line index, then types the box text into it
            // from column 0. The original line stays below the new one.
            case 1:
                this.modified = true;
                this.editor.lines.insertAt("", this.editor.topLine + this.editor.screenRow);
                this.editor.targetColumn = 0;
                this.editor.column = 0;
                this.editor.insert(this.inputBox.getString());
                break;
            // Stores the search text and case option for later find-next calls. Option 1 moves the
            // cursor to the document start so the search begins from the top.
            case 2:
                findText = this.inputField.getString();
                Owner.keepCase = this.optionGroup.isSelected(0);
                if (this.optionGroup.isSelected(1)) {
                    this.editor.scrollX = 0;
                    this.editor.screenRow = 0;
                    this.editor.topLine = 0;
                    this.editor.column = 0;
                }

                if (findText.length() > 0) {
                    this.hasPendingText = true;
                    this.editor.find(findText);
                }
                break;
            case 3:
                try {
                    // Writes the encoded text to the path typed in the save-as field. Any
                    // exception in this block shows a failure message that includes the exception
                    // text.
                    FileStore.writeFile(this.inputField.getString(), this.getTextBytes());
                    this.modified = false;
                    this.message = new TextPanel(AppConfig.strings[141]);
                    int index = BrowseState.cacheIndex(FileStore.parentDir(this.inputField.getString()));
                    // Clears the browser's cached listing of the saved file's folder so it is
                    // read again.
                    BrowseState.textCache[index] = null;
                    BrowseState.keyCache[index] = null;
                    // The owner is reloaded only when it has no archive open.
                    if (this.app.owner.archive == null) {
                        this.app.owner.reload();
                    }

                    // The file browser is refreshed only when no archive is open and it is showing
                    // the saved file's folder.
                    if (FileBrowserCanvas.getInactivePane().archive == null && FileBrowserCanvas.getInactivePane().directory.equals(FileStore.parentDir(this.inputField.getString()))) {
                        FileBrowserCanvas.getInactivePane().refresh();
                    }
                } catch (Exception e) {
                    this.message = new TextPanel((new StringBuffer()).append(AppConfig.strings[142]).append("\n").append(e.toString()).toString(), true);
                }

                // Makes the next paint draw the result message over a fully redrawn editor.
                this.showingDialog = true;
                this.repaint();
                break;
            default:
                break;
        }

        this.repaint();
        // Box, field and choice group are dropped after every command, which onLongPress uses to
        // tell that no input screen is open.
        this.inputBox = null;
        this.inputField = null;
        this.optionGroup = null;
        // Asks for collection after dropping the screens and, possibly, a large text buffer.
        System.gc();
    }

    /**
     * Pre-fills the path with the owner's directory plus its selected name. OK has priority 3,
     * which commandAction treats as a save. Needs a canvas built with a non-null app.
     */
    static void openSaveAsForm(EditorCanvas canvas) {
        EditorCanvas target = canvas;
        canvas.inputField = new TextField(null, (new StringBuffer()).append(target.app.owner.directory).append(target.app.owner.getSelectedName()).toString(), 1500, TextField.ANY);
        Form form;
        (form = new Form(AppConfig.strings[161])).append(target.inputField);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 3));
        form.addCommand(new Command(AppConfig.strings[60], Command.BACK, 4));
        form.setCommandListener(target);
        MT.display.setCurrent(form);
    }

    /**
     * These static entry points let code outside the class open the edit box, the new-text box or
     * the find form, or repeat a find, on a given canvas.
     */
    static void openInputBoxFor(EditorCanvas canvas) {
        canvas.openInputBox();
    }

    static void openNewTextBoxFor(EditorCanvas canvas) {
        canvas.openNewTextBox();
    }

    static void findNextFor(EditorCanvas canvas) {
        canvas.findNext();
    }

    static void openFindFormFor(EditorCanvas canvas) {
        canvas.openFindForm();
    }

    /**
     * The cast to the type variable is unchecked and erased at runtime, so any Throwable, checked
     * or not, propagates unchanged without a throws clause. The return type lets callers write
     * "throw rethrow(t)"; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Draws a full-screen selectable list with a title bar, a soft-key bar and an optional popup
 * command menu. The visible window is scrollOffset (the first item shown) plus selectedIndex (the
 * row inside the window). The absolute selection is their sum, and the edit and key methods keep
 * both in range. setCommands binds the last command to the right soft key, and either the first to
 * the left key or, with more than two, all but the last into a CommandMenu. While menuOpen is set,
 * keys go to that popup, and static accessors let other classes reach the private state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class OptionMenu extends BaseCanvas {

    public final void setSelectCommand(Command command) {
        selectCommand = command;
    }

    /**
     * Needs at least one command, because the last is always bound to the right key. With three
     * commands A, B and C, the popup gets A and B as items 0 and 1 and C goes right. With two, A
     * goes left; with one, the left key does nothing.
     */
    public final void setCommands(Command[] commands) {
        this.commands = commands;
        hasPopupCommands = false;
        leftCommand = null;
        if (commands.length > 2) {
            MenuItem[] items = new MenuItem[commands.length - 1];
            for (int i = 0; i < commands.length - 1; i++) {
                items[i] = new MenuItem(this.commands[i].getLabel(), i);
            }
            popupMenu = new CommandMenu(this, items);
            hasPopupCommands = true;
        } else if (commands.length == 2) {
            leftCommand = commands[0];
        }
        rightCommand = commands[commands.length - 1];
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public final void setItem(int index, String item) {
        items.setElementAt(item, index);
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    /**
     * Keeps the window valid after the list shrinks. With fewer items than visibleRows, the
     * selection is clamped to the last item, or to 0 when the list is empty. Take visibleRows 5, 8
     * items, offset 3 and row 4: removing item 7 leaves 7 items and gives offset 2, row 4, still
     * on the last item. If only the window now overruns the end, just the offset is pulled back so
     * the last page stays full.
     */
    public final void removeItem(int index) {
        items.removeElementAt(index);
        if (items.size() < visibleRows) {
            if (selectedIndex >= items.size()) {
                selectedIndex = Math.max(items.size() - 1, 0);
            }
        } else if (scrollOffset + selectedIndex >= items.size()) {
            selectedIndex = visibleRows - 1;
            scrollOffset = items.size() - selectedIndex - 1;
        } else if (scrollOffset + visibleRows > items.size()) {
            scrollOffset = items.size() - visibleRows;
        }
        repaint();
    }

    /**
     * Leaves scrollOffset and selectedIndex alone, so the selected row may now show a different
     * item.
     */
    public final void insertItem(int index, String item) {
        items.insertElementAt(item, index);
        repaint();
    }

    public final void addItem(String item) {
        items.addElement(item);
        repaint();
    }

    public final void clearItems() {
        scrollOffset = 0;
        selectedIndex = 0;
        items = new Vector();
        repaint();
    }

    public final String getItem(int index) {
        return (String) items.elementAt(index);
    }

    public final int getSelectedIndex() {
        return scrollOffset + selectedIndex;
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Lists that fit on screen only move the cursor and wrap at both ends. Longer lists move the
     * cursor inside the window, scroll by one at an edge, and wrap. With 8 items and 5 rows,
     * moving up from offset 0, row 0 gives offset 3, row 4 (the last item), and moving down from
     * there returns to offset 0, row 0.
     */
    protected final void handleKeyPress(int key) {
        if (menuOpen) {
            return;
        }
        switch (key) {
            case 10:
                if (items.size() <= visibleRows) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = items.size() - 1;
                    }
                } else {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        scrollOffset--;
                        selectedIndex = 0;
                        if (scrollOffset < 0) {
                            scrollOffset = items.size() - visibleRows;
                            selectedIndex = visibleRows - 1;
                        }
                    }
                }
                repaint();
                break;
            case 11:
                if (items.size() <= visibleRows) {
                    selectedIndex++;
                    if (selectedIndex > items.size() - 1) {
                        selectedIndex = 0;
                    }
                } else {
                    selectedIndex++;
                    if (selectedIndex > visibleRows - 1) {
                        scrollOffset++;
                        selectedIndex = visibleRows - 1;
                        if (scrollOffset > items.size() - visibleRows) {
                            scrollOffset = 0;
                            selectedIndex = 0;
                        }
                    }
                }
                repaint();
                break;
            // Page up: the first press moves the cursor to the top row, and a press on the top row
            // scrolls back a page, stopping at 0.
            case 12:
                if (selectedIndex == 0) {
                    if (items.size() > visibleRows) {
                        scrollOffset -= visibleRows;
                        if (selectedIndex + scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    selectedIndex = 0;
                }
                repaint();
                break;
            // Page down mirrors page up, and the scroll is clamped so the last page is full. With
            // 12 items and 5 rows, offset 4 would go to 9 and is pulled back to 7.
            case 13:
                if (items.size() <= visibleRows) {
                    selectedIndex = items.size() - 1;
                } else if (selectedIndex == visibleRows - 1) {
                    scrollOffset += visibleRows;
                    if (scrollOffset + visibleRows >= items.size()) {
                        scrollOffset = items.size() - visibleRows;
                    }
                } else {
                    selectedIndex = visibleRows - 1;
                }
                repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Key 19 fires the custom select command or List.SELECT_COMMAND. Key 17 opens the popup and
     * hides the list, or else fires the left command. Key 18 fires the right command.
     */
    protected final void handleKeyAction(int key) {
        if (menuOpen) {
            popupMenu.handleKey(key);
            repaint();
            return;
        }
        if (key == 19) {
            if (commandListener != null) {
                commandListener.commandAction(selectCommand == null ? defaultSelectCommand : selectCommand, this);
            }
            repaint();
        } else if (key == 17) {
            if (hasPopupCommands) {
                menuOpen = true;
                listVisible = false;
            } else if (leftCommand != null) {
                commandListener.commandAction(leftCommand, this);
            }
            repaint();
        } else if (key == 18 && rightCommand != null) {
            commandListener.commandAction(rightCommand, this);
        }
    }

    /**
     * Stores the held key for RepaintLoop, which reads it back through getKeyCode.
     */
    protected final void onLongPress(int key) {
        keyCode = key;
        new Thread(new RepaintLoop(this)).start();
    }

    /**
     * Bumping tickCount changes the value getTick reports to a running RepaintLoop.
     */
    protected final void resetState() {
        tickCount++;
    }

    protected void paint(Graphics g) {
        g.setFont(AppConfig.font);
        // The popup's top sits one font line per command plus 6 pixels above the bottom, for
        // example 320 - 3*16 - 6 = 266. When the list is hidden, only the popup is drawn.
        int menuY = AppConfig.screenHeight - ((commands == null ? 0 : commands.length) * AppConfig.font.getHeight()) - 6;
        if (!listVisible) {
            popupMenu.draw(g, 1, menuY);
            return;
        }
        GradientUtil.drawGradientBand(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight,
                AppConfig.palette[0], AppConfig.palette[1], AppConfig.palette[2]);
        g.setColor(AppConfig.palette[3]);
        if (title != null) {
            g.drawString(title, 1, 0, 20);
        }
        // A 1-based position counter at the top right: offset 3, row 4 of 8 items shows 8/8.
        g.drawString(items.size() == 0 ? "0/0" : (selectedIndex + scrollOffset + 1) + "/" + items.size(),
                AppConfig.screenWidth - 1, 0, 24);
        g.setColor(AppConfig.palette[5]);
        g.fillRect(0, AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight - AppConfig.lineHeight);
        GradientUtil.drawGradientBand(g, 0, AppConfig.screenHeight - AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight,
                AppConfig.palette[2], AppConfig.palette[1], AppConfig.palette[0]);
        g.setColor(AppConfig.palette[3]);
        if (commands != null) {
            g.drawString(rightCommand.getLabel(), AppConfig.screenWidth - 1, AppConfig.screenHeight - AppConfig.lineHeight, 24);
            if (hasPopupCommands) {
                g.drawString(AppConfig.strings[224], 1, AppConfig.screenHeight - AppConfig.lineHeight, 20);
            } else if (leftCommand != null) {
                g.drawString(leftCommand.getLabel(), 1, AppConfig.screenHeight - AppConfig.lineHeight, 20);
            }
        }
        if (items.size() > 0) {
            // The highlight is drawn before the text, and only min(size, visibleRows) items from
            // scrollOffset on are drawn.
            GradientUtil.drawThemeGradient(g, 0, AppConfig.rowPitch + selectedIndex * AppConfig.lineHeight,
                    AppConfig.screenWidth, AppConfig.rowPitch + selectedIndex * AppConfig.lineHeight + AppConfig.lineHeight - 1);
            int count = Math.min(items.size(), visibleRows);
            g.setColor(AppConfig.palette[22]);
            for (int i = 0; i < count; i++) {
                g.drawString((String) items.elementAt(i + scrollOffset), 1, AppConfig.rowPitch + AppConfig.lineHeight * i, 20);
            }
        }
        // Drawn last so the popup lies over the list.
        if (menuOpen) {
            popupMenu.draw(g, 1, menuY);
        }
    }

    private String title;
    private Vector items = new Vector();
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    private int tickCount = 0;
    private int keyCode;
    private boolean menuOpen = false;
    private boolean listVisible = true;
    private boolean hasPopupCommands = false;
    private CommandMenu popupMenu;
    private Command[] commands;
    private Command rightCommand;
    private Command selectCommand;
    private Command leftCommand;
    private CommandListener commandListener;
    public static int visibleRows;
    public static final Command defaultSelectCommand = List.SELECT_COMMAND;

    public OptionMenu(String title) {
        this.title = title;
        setFullScreenMode(true);
    }

    public OptionMenu(String title, String[] items) {
        this.title = title;
        setFullScreenMode(true);
        for (int i = 0; i < items.length; i++) {
            this.items.addElement(items[i]);
        }
    }

    static int nextTick(OptionMenu menu) {
        return ++menu.tickCount;
    }

    static int getTick(OptionMenu menu) {
        return menu.tickCount;
    }

    static int getKeyCode(OptionMenu menu) {
        return menu.keyCode;
    }

    /**
     * Popup item numbers from setCommands match these command positions.
     */
    static void sendCommand(OptionMenu menu, int index) {
        menu.commandListener.commandAction(menu.commands[index], menu);
    }

    static void setListVisible(OptionMenu menu, boolean visible) {
        menu.listVisible = visible;
    }

    static void closeMenu(OptionMenu menu) {
        menu.menuOpen = false;
        menu.listVisible = true;
        menu.repaint();
    }
}

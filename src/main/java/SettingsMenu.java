/*
 * Links a MenuScreen to one EditorCanvas and turns chosen command ids into editor actions:
 * clipboard and selection edits, cursor jumps, find, input boxes, reopening or saving under a
 * chosen encoding, and leaving the editor. The overridden hooks copy menu state back into the
 * owner's flags and paint with palette colors. Unknown ids do nothing except repaint the owner.
 */
import javax.microedition.lcdui.Graphics;

public final class SettingsMenu extends MenuScreen {
    private final EditorCanvas owner;

    public SettingsMenu(EditorCanvas owner, MenuItem[] entries) {
        super(AppConfig.screenWidth, AppConfig.screenHeight);
        this.owner = owner;
        this.items = entries;
    }

    /**
     * The busy flag is written straight into the owner's editorActive, so the canvas sees it
     * without polling the menu.
     */
    protected final void setBusy(boolean busy) {
        owner.editorActive = busy;
    }

    protected final void handleCommand(int command) {
        switch (command) {
            case 5:
                // With no app the editor just hands the display back to the main canvas. With
                // unsaved changes a confirmation panel with confirmMode 1 appears instead of
                // leaving.
                if (owner.app == null) {
                    MT.display.setCurrent(MT.mainCanvas);
                } else if (owner.modified) {
                    owner.message = new TextPanel(AppConfig.strings[177] + "\n[ask]\n[" + AppConfig.strings[178] + "]");
                    owner.confirmMode = 1;
                    owner.showingDialog = true;
                    owner.repaint();
                } else {
                    owner.app.perform(3);
                }
                // Returns early and skips the shared repaint below; only the dialog branch
                // repaints, and it does so itself.
                return;
            case 11:
                // The encoding is assigned before app.perform(0), so that call sees the new value;
                // cases 121 and 122 follow the same order.
                owner.encoding = AppConfig.getEncodingName();
                owner.app.perform(0);
                break;
            case 21:
                owner.editor.copySelection();
                break;
            case 22:
                // Cut and paste change the text, so they set modified, which later decides whether
                // leaving asks for confirmation; copy and select-all leave it unchanged.
                owner.modified = true;
                owner.editor.cutSelection();
                break;
            case 23:
                owner.modified = true;
                owner.editor.pasteClipboard();
                break;
            case 24:
                owner.editor.selectAll();
                break;
            case 25:
                EditorCanvas.openInputBoxFor(owner);
                break;
            case 26:
                EditorCanvas.openNewTextBoxFor(owner);
                break;
            case 31:
                owner.editor.goToTop();
                break;
            case 32:
                owner.editor.goToBottom();
                break;
            case 33:
                owner.editor.pageUp();
                break;
            case 34:
                owner.editor.pageDown();
                break;
            case 41:
                EditorCanvas.findNextFor(owner);
                break;
            case 42:
                EditorCanvas.openFindFormFor(owner);
                break;
            case 121:
                owner.encoding = "UTF-8";
                owner.app.perform(0);
                break;
            case 122:
                // The last string in AppConfig.strings is used as an encoding name.
                owner.encoding = AppConfig.strings[AppConfig.strings.length - 1];
                owner.app.perform(0);
                break;
            case 131:
                owner.encoding = "UTF-8";
                EditorCanvas.openSaveAsForm(owner);
                break;
            case 132:
                EditorCanvas.openSaveAsForm(owner);
                owner.encoding = AppConfig.strings[AppConfig.strings.length - 1];
                break;
            default:
                break;
        }
        // Every case that breaks out of the switch, including unknown ids, ends here with one
        // repaint of the editor.
        owner.repaint();
    }

    protected final void drawSelection(Graphics g, int x, int y, int width, int height) {
        // The band runs from y - 1 to y + height - 1, which covers height + 1 rows. It always
        // starts at the left edge, whatever x is.
        GradientUtil.drawThemeGradient(g, 0, y - 1, width + 0, y + height - 1);
    }

    protected final void clearSlots() {
        // All three cursor snapshot slots are marked empty with -1, and the owner is told the menu
        // is closed.
        owner.cursorSnapshot[2] = owner.cursorSnapshot[1] = owner.cursorSnapshot[0] = -1;
        owner.menuOpen = false;
    }

    public final void draw(Graphics g, int x, int y) {
        // The x and y arguments are not used; items are always drawn at offset 2, 3 with palette
        // entries 11, 12 and 10.
        setColors(AppConfig.palette[11], AppConfig.palette[12], AppConfig.palette[10]);
        drawItems(g, 2, 3);
    }
}

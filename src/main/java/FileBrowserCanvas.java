/*
 * Runs a two-pane file browser on a full-screen canvas, keeping both panes, the popup menu, one
 * dialog and one message box in shared static fields that other classes also read and set.
 * handleKeyAction first checks whether the active pane is browsing inside an archive. It then
 * either starts an action or, when a dialog or box is up, treats the key as the answer to the
 * prompt recorded in state. onLongPress starts auto-repeat threads running run(), which replays
 * the last code through handleKeyPress or the menu until keyGeneration moves on. handleMenuCommand
 * applies menu choices and saves settings, and paint redraws either the active pane alone or the
 * whole screen, depending on needsRepaint.
 */
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

// Key codes handled here are the application's own action codes, not raw Canvas key codes.
public final class FileBrowserCanvas extends BaseCanvas implements Runnable
{
    /**
     * Counter bumped by every long press that is not skipped and by resetState; a repeat thread
     * keeps looping only while this still equals the value it started with. It is volatile so a
     * bump made on one thread is seen by a repeat thread on another.
     */
    private static volatile int keyGeneration = 0;
    /**
     * Generation handed from onLongPress to the repeat thread it starts; run copies it as its own
     * generation when the thread begins.
     */
    private static volatile int repeatGeneration;
    /**
     * Action code that the repeat thread replays; handleKeyAction and onLongPress record the
     * action they take, and resetState sets it to -1.
     */
    private static int lastKeyCode;
    /**
     * The two panes, created in the constructor; leftPaneActive picks which one receives keys.
     */
    public static BrowseState leftPane, rightPane;
    public static boolean leftPaneActive          = true;
    /**
     * When true, paint redraws the whole screen; the movement cases in handleKeyPress and opening
     * the menu set it false so that only the active pane or the menu is drawn.
     */
    public static boolean needsRepaint            = true;
    /**
     * While true, presses go to mainMenu, actions are ignored, and paint draws the menu on top of
     * the panes.
     */
    public static boolean menuOpen                = false;
    public static boolean skipNextKey             = false;
    /**
     * Set when a state-2 prompt is answered with action 0; this class only ever sets it to true.
     */
    public static boolean confirmed;
    /**
     * The single popup dialog; while it or messageBox is non-null, handleKeyAction reads keys as
     * answers chosen by state and handleKeyPress ignores them.
     */
    public static MessageDialog dialog            = null;
    /**
     * Set by layoutDialog and passed to each MessageDialog created here.
     */
    private static boolean dialogInUpperHalf;
    /**
     * Dialog anchor as {x, y}, computed by layoutDialog just before a dialog is built and read by
     * paint.
     */
    private static int[] dialogPosition = new int[2];
    public static LoadingScreen mainMenu;
    /**
     * Full-screen text box; when set, paint draws only this box and returns.
     */
    public static TextPanel messageBox;
    /**
     * Pending prompt: it decides how handleKeyAction answers the next key while a dialog or box is
     * shown, for example 3 runs DeleteTask on key 19 or 17, 4 hands keys 1 to 4 to TransferTask,
     * and 9 belongs to the memory box.
     */
    public static int state = 0;
    /**
     * Time stamp taken at construction and again on each resetState.
     */
    long lastTimeMillis;
    
    public FileBrowserCanvas()
    {
        // Full-screen mode comes first, so the sizes read next are those of the full-screen canvas
        // that every layout value below is derived from.
        setFullScreenMode(true);
        AppConfig.screenWidth = getWidth();
        AppConfig.screenHeight    = getHeight();
        // paneWidth holds half the screen width and marks the divider between the panes; the
        // dialog, the menu and the divider line are all placed relative to it.
        AppConfig.paneWidth       = AppConfig.screenWidth / 2;
        AppConfig.halfScreenHeight = AppConfig.screenHeight / 2;
        // logEvent marks progress through construction with the steps 4 to 8 in order.
        DebugLog.logEvent(4);
        // Each leaf MenuItem carries the command id that handleMenuCommand switches on; an item
        // built with an array instead of an id opens that array as a submenu.
        MenuItem[] m_nav = {new MenuItem(AppConfig.strings[0], 11), new MenuItem(AppConfig.strings[1], 12), new MenuItem(AppConfig.strings[2], 13)};
        MenuItem[] m_file = {new MenuItem(AppConfig.strings[3], 21), new MenuItem(AppConfig.strings[5], 22), new MenuItem(AppConfig.strings[6], 23), new MenuItem(AppConfig.strings[7], 25), new MenuItem(AppConfig.strings[226], 26)};
        MenuItem[] m_font = {new MenuItem(AppConfig.strings[8], 321), new MenuItem(AppConfig.strings[9], 322), new MenuItem(AppConfig.strings[10], 323)};
        MenuItem[] m_zip = {new MenuItem(AppConfig.strings[11], 331), new MenuItem("Chen", 332), new MenuItem("ZipMe", 333)};
        // The second encoding label is the last string in AppConfig.strings, whatever the table's
        // length.
        MenuItem[] m_chars = {new MenuItem("UTF-8", 341), new MenuItem(AppConfig.strings[AppConfig.strings.length-1], 342)};
        MenuItem[] m_sort = {new MenuItem(AppConfig.strings[12], 351), new MenuItem(AppConfig.strings[13], 352), new MenuItem(AppConfig.strings[14], 353), new MenuItem(AppConfig.strings[227], 354)};
        MenuItem[] m_theme = {new MenuItem(AppConfig.strings[15], 311), new MenuItem(AppConfig.strings[16], 312), new MenuItem(AppConfig.strings[17], 313), new MenuItem(AppConfig.strings[18], 314)};
        // m_prefs sits at index 2 of topMenu, with m_theme at 0, m_zip at 2, m_chars at 3 and
        // m_sort at 4; handleMenuCommand reaches them through mainMenu.items[2].children[k], so
        // reordering these arrays changes which submenu gets marked.
        MenuItem[] m_prefs = {new MenuItem(AppConfig.strings[19], m_theme), new MenuItem(AppConfig.strings[20], m_font), new MenuItem(AppConfig.strings[21], m_zip), new MenuItem(AppConfig.strings[22], m_chars), new MenuItem(AppConfig.strings[23], m_sort), new MenuItem(AppConfig.strings[24], 36)};
        MenuItem[] topMenu = {new MenuItem(AppConfig.strings[25], m_nav), new MenuItem(AppConfig.strings[26], m_file), new MenuItem(AppConfig.strings[27], m_prefs), new MenuItem(AppConfig.strings[28], 4), new MenuItem(AppConfig.strings[29], 5), new MenuItem(AppConfig.strings[30], 6), new MenuItem(AppConfig.strings[31], 7)};
        // mainMenu is static, so paint, run and handleMenuCommand reach it without a canvas
        // reference.
        mainMenu = new LoadingScreen(topMenu);
        DebugLog.logEvent(5);
        // Panes are created before the settings load but listed only after it, so the first reload
        // already runs with the loaded settings.
        leftPane = new BrowseState(true);
        rightPane = new BrowseState(false);
        DebugLog.logEvent(6);
        AppConfig.loadSettings();
        DebugLog.logEvent(7);
        leftPane.reload();
        rightPane.reload();
        DebugLog.logEvent(8);
        lastTimeMillis = System.currentTimeMillis();
        // The startup task receives this canvas and runs on its own thread, so the constructor
        // returns without waiting for it.
        Thread startupThread = new Thread(new StartupTask(this));
        startupThread.start();
    }
    
    /**
     * Returns leftPane or rightPane according to leftPaneActive; every action on the current pane
     * goes through here.
     */
    public static BrowseState getActivePane()
    {
        return leftPaneActive ? leftPane : rightPane;
    }
    
    /**
     * The other pane, whose directory or archive the transfer prompts show as the destination.
     */
    public static BrowseState getInactivePane()
    {
        return leftPaneActive ? rightPane : leftPane;
    }
    
    // Places the dialog next to the selected row of the active pane.
    private static void layoutDialog()
    {
        String msg = getActivePane().getSelectedName();
        int idx = getActivePane().cursor;
        int line = AppConfig.lineHeight;
        // The vertical anchor is one and a half lines below the cursor row, plus 4 px; with
        // lineHeight 16 and cursor 5 that is 4 + 80 + 24 = 108.
        dialogPosition[1] = 4 + line * idx + line * 3 / 2;
        // dialogInUpperHalf is true when that position lies above halfScreenHeight, which the
        // constructor sets to half the screen height, so it marks the upper half.
        dialogInUpperHalf = AppConfig.halfScreenHeight > dialogPosition[1];
        // Width in pixels of the selected name, used as the horizontal offset before clamping.
        int txtWidth = GradientUtil.measureText(msg);
        // The horizontal offset is the text width clamped between a quarter of paneWidth plus 2
        // and two thirds of paneWidth; with paneWidth 120 the range is 32 to 80.
        int left = Math.min(Math.max(txtWidth, AppConfig.paneWidth / 4 + 2), AppConfig.paneWidth * 2 / 3);
        // In the right pane the same offset is added to paneWidth; with paneWidth 120 and a 50 px
        // name, x becomes 170.
        dialogPosition[0] = leftPaneActive ? left : AppConfig.paneWidth + left;
        // In the right pane the offset is counted from paneWidth; if the dialog would then come
        // within a quarter of paneWidth of the right edge, it is pinned at two thirds of the
        // screen width plus 2.
        if (leftPaneActive == false && dialogPosition[0] + AppConfig.paneWidth / 4 > AppConfig.screenWidth - 2)
        {
            dialogPosition[0] = AppConfig.screenWidth * 2 / 3 + 2;
        }
    }
    
    /**
     * Fills messageBox with total and free heap, each as formatted text followed by the raw byte
     * count. It then sets state 9, so the next key reaches the memory-box case, where action 19
     * frees caches and calls this method again to show the new figures.
     */
    public final void showMemoryInfo()
    {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        StringBuffer sb = new StringBuffer();
        sb.append(AppConfig.strings[32]).append("：\n").append(FileStore.formatBytes(totalMemory)).append('(').append(totalMemory).append(")\n");
        long freeMemory = runtime.freeMemory();
        sb.append(AppConfig.strings[33]).append("：\n").append(FileStore.formatBytes(freeMemory)).append('(').append(freeMemory).append(")\n");
        sb.append("[").append(AppConfig.strings[34]).append("]");
        messageBox = new TextPanel(sb.toString());
        // State 9 is read by both the archive and the directory answer paths, so the box behaves
        // the same in either mode.
        state = 9;
        repaint();
    }
    
    /**
     * Handles raw presses and, through run, each auto-repeat step. With the menu open the code
     * goes to the menu only; otherwise nothing moves while a dialog or box is shown, and codes 10
     * to 13 and 0 move or select in the active pane.
     */
    protected final void handleKeyPress(int keyCode)
    {
        if (menuOpen)
        {
            mainMenu.handleKey(keyCode);
            repaint();
            return;
        }
        // Set before the checks so that an early return leaves a full redraw pending; only the
        // movement cases below switch to the cheaper active-pane redraw.
        needsRepaint = true;
        if (dialog != null || messageBox != null)
        {
            return;
        }
        switch (keyCode)
        {
            default:
                // Unlisted codes return without repainting.
                return;
            case 10:
                getActivePane().moveUp();
                // A cursor move only needs the active pane redrawn, so paint skips the header, the
                // other pane and the divider.
                needsRepaint = false;
                break;
            case 11:
                getActivePane().moveDown();
                needsRepaint = false;
                break;
            case 12:
                getActivePane().pageUp();
                needsRepaint = false;
                break;
            case 13:
                getActivePane().pageDown();
                needsRepaint = false;
                break;
            case 0:
                // Code 0 passes 0 to select; handleKeyAction passes 1 for code 14 and 3 for code
                // 15, and a held code 14 passes 2.
                getActivePane().select(0);
                needsRepaint = false;
        }
        repaint();
    }
    
    /**
     * Below 1024 bytes this gives the count with a B suffix, so 512 gives "512B". From 1024 up it
     * gives the FileStore.formatBytes text followed by the exact count in parentheses, so 2048
     * ends in "(2048)".
     */
    private static String formatSize(int bytes)
    {
        if (bytes < 1024)
        {
            return new StringBuffer().append(String.valueOf(bytes)).append("B").toString();
        }
        return new StringBuffer().append(FileStore.formatBytes(bytes)).append("(").append(bytes).append(")").toString();
    }
    
    /**
     * Handles completed key actions in three parts. With an archive open in the active pane, it
     * answers pending prompts or runs archive actions. Otherwise, with no dialog or box shown, it
     * starts directory actions; if one is shown, it treats the key as the answer to the prompt
     * named by state.
     */
    protected final void handleKeyAction(int keyCode)
    {
        // With the menu open, actions are ignored here; handleKeyPress forwards the presses to the
        // menu instead.
        if (menuOpen)
        {
            return;
        }
        // skipNextKey swallows exactly one action and is cleared here; onLongPress checks and
        // clears the same flag, so whichever handler runs first consumes it.
        if (skipNextKey)
        {
            skipNextKey = false;
            return;
        }
        FileBrowserCanvas self = this;
        // Archive mode: archive is non-null while the active pane browses inside an archive file.
        if (getActivePane().archive != null)
        {
            // Prompt answers in archive mode. States 7 and 8 are set and answered only here; any
            // state not listed still repaints.
            if (dialog != null || messageBox != null)
            {
                switch (state)
                {
                    default:
                        break;
                    // State 0 boxes close on any key.
                    case 0:
                        dialog = null;
                        messageBox = null;
                        break;
                    case 2:
                        if (keyCode == 0)
                        {
                            confirmed = true;
                        }
                        break;
                    case 7:
                        // Key 19 or 17 confirms: with a plain directory in the other pane
                        // DeleteConfirm is built, with an archive there CopyConfirm is built. Any
                        // other key drops the dialog.
                        if (keyCode != 19 && keyCode != 17)
                        {
                            dialog = null;
                        }
                        else if (getInactivePane().archive == null)
                        {
                            new DeleteConfirm();
                        }
                        else
                        {
                            new CopyConfirm();
                        }
                        break;
                    case 8:
                        if (keyCode != 19 && keyCode != 17)
                        {
                            dialog = null;
                        }
                        else
                        {
                            new RenameDialog();
                        }
                        break;
                    case 9:
                        messageBox = null;
                        // Key 19 replaces the text and key caches with empty 200-slot arrays,
                        // drops FileBrowser.resultList and asks for a collection, then reopens the
                        // box so the new free-memory figure shows. Any other key closes the box
                        // with a full redraw.
                        if (keyCode == 19)
                        {
                            BrowseState.textCache = null;
                            BrowseState.textCache = new String[200][];
                            BrowseState.keyCache = null;
                            BrowseState.keyCache = new String[200];
                            FileBrowser.resultList = null;
                            System.gc();
                            self.showMemoryInfo();
                            return;
                        }
                        needsRepaint = true;
                        self.repaint();
                        return;
                    case 10:
                        // State 10 hands control to AppConfig.showChangeNotice and returns without
                        // repainting.
                        AppConfig.showChangeNotice();
                        return;
                }
                self.repaint();
                return;
            }
            lastKeyCode = keyCode;
            switch (keyCode)
            {
                default:
                    return;
                // Entry info inside an archive shows the name and the archive name plus inner
                // path. For any name not ending in "/" it adds size and compressed size, both
                // looked up by archivePath followed by the name; state 0 lets any key close the
                // dialog.
                case 2:
                    {
                        BrowseState cur = getActivePane();
                        StringBuffer fileInfo = new StringBuffer(
                            new StringBuffer().append(cur.getSelectedName()).append("\n").append(cur.archiveName).append("/").append(cur.archivePath).toString());
                        if (!cur.getSelectedName().endsWith("/"))
                        {
                            fileInfo.append("\n").append(formatSize(cur.archive.getSize(new StringBuffer().append(cur.archivePath).append(cur.getSelectedName()).toString())))
                                .append("\n").append(AppConfig.strings[149]).append("\n")
                                .append(formatSize(cur.archive.getCompressedSize(new StringBuffer().append(cur.archivePath).append(cur.getSelectedName()).toString())));
                        }
                        layoutDialog();
                        dialog = new MessageDialog(fileInfo.toString(), leftPaneActive, dialogInUpperHalf);
                        state = 0;
                        break;
                    }
                case 4:
                    {
                        // Any entry that neither ends in "/" nor equals "..." goes to
                        // AppController.
                        String sel = getActivePane().getSelectedName();
                        if (!sel.endsWith("/") && !sel.equals("..."))
                        {
                            new AppController();
                        }
                        break;
                    }
                case 5:
                    // Transfer out of the archive. It is refused with strings[39] when the other
                    // pane also shows an archive and either both panes show the same directory and
                    // archive name or the other directory is one character long. Otherwise, if
                    // something is marked or the selection is not "...", a state-7 prompt names
                    // the destination.
                    if (getInactivePane().archive != null &&
                        (new StringBuffer().append(leftPane.directory).append(leftPane.archiveName).toString().equals(
                            new StringBuffer().append(rightPane.directory).append(rightPane.archiveName).toString()) ||
                        getInactivePane().directory.length() == 1))
                    {
                        messageBox = new TextPanel(AppConfig.strings[39]);
                        state = 0;
                    }
                    else if (getActivePane().getMarkedCount() != 0 || !getActivePane().getSelectedName().equals("..."))
                    {
                        state = 7;
                        layoutDialog();
                        BrowseState other = getInactivePane();
                        if (other.archive != null)
                        {
                            dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[40]).append(
                                Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[42]).append("\n").append(other.archiveName).append(other.archivePath).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                        }
                        else
                        {
                            dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[41]).append(
                                Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[42]).append("\n").append(other.directory).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                        }
                    }
                    break;
                case 8:
                case 20:
                    if (getActivePane().getMarkedCount() != 0 || !getActivePane().getSelectedName().equals("..."))
                    {
                        // State 8 prompt; confirming it with key 19 or 17 builds RenameDialog.
                        state = 8;
                        layoutDialog();
                        dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[43]).append(
                            Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[44]).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                    }
                    break;
                case 1:
                case 17:
                    // Codes 1 and 17 open the menu; with needsRepaint false, paint then draws only
                    // the menu.
                    menuOpen = true;
                    needsRepaint = false;
                    break;
                case 14:
                    getActivePane().select(1);
                    break;
                case 15:
                    getActivePane().select(3);
                    break;
                case 18:
                    // Code 18 swaps the active pane; the full redraw repaints both panes and the
                    // header path of the newly active one.
                    leftPaneActive = !leftPaneActive;
                    break;
                case 19:
                    {
                        // Opening inside an archive: text and image extensions, checked on the
                        // lowercased name, open the matching viewer; anything else goes to
                        // openSelected.
                        BrowseState cur = getActivePane();
                        String fname = cur.getSelectedName().toLowerCase();
                        if (AppConfig.txtFilter.containsWord(FileStore.getExtension(fname)))
                        {
                            new AppController();
                        }
                        else if (AppConfig.imageFilter.containsWord(FileStore.getExtension(fname)))
                        {
                            new ImageViewer();
                        }
                        else
                        {
                            cur.openSelected();
                        }
                        break;
                    }
                case 16:
                    new InfoScreen();
                    break;
            }
            self.repaint();
            return;
        }
        // Directory mode with no prompt showing: each code starts an action.
        if (dialog == null && messageBox == null)
        {
            lastKeyCode = keyCode;
            switch (keyCode)
            {
                default:
                    return;
                case 2:
                    {
                        // Entry info from the file system shows the name, directory, O or X flags
                        // from canRead, canWrite and isHidden, and the size. Names ending in "/"
                        // report directorySize(true) instead of fileSize. The "..." entry is
                        // skipped.
                        String fname = getActivePane().getSelectedName();
                        if (!fname.equals("..."))
                        {
                            layoutDialog();
                            try
                            {
                                StringBuffer info = new StringBuffer(fname);
                                String curDir = getActivePane().directory;
                                info.append("\n").append(curDir).append("\n");
                                // The path is the pane directory followed by the name. An
                                // IOException from opening or querying ends up in the dialog text
                                // instead of the info.
                                FileConnection fc = FileStore.openConnection(new StringBuffer().append(curDir).append(fname).toString());
                                try
                                {
                                    info.append(AppConfig.strings[35]).append(fc.canRead() ? "O" : "X")
                                        .append(new StringBuffer().append(" ").append(AppConfig.strings[36]).toString())
                                        .append(fc.canWrite() ? "O" : "X")
                                        .append(new StringBuffer().append(" ").append(AppConfig.strings[37]).toString())
                                        .append(fc.isHidden() ? "O" : "X");
                                    long sz = fname.endsWith("/") ? fc.directorySize(true) : fc.fileSize();
                                    info.append("\n").append(FileStore.formatBytes(sz)).append(new StringBuffer().append("(").append(sz).append(")").toString());
                                }
                                finally
                                {
                                    // Closed on every path; if a call throws, the catch shows the error text.
                                    fc.close();
                                }
                                dialog = new MessageDialog(info.toString(), leftPaneActive, dialogInUpperHalf);
                            }
                            catch (IOException ex)
                            {
                                dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[38]).append("：").append(ex.toString()).toString(), leftPaneActive, dialogInUpperHalf);
                            }
                            // Both outcomes use state 0, so any key closes the dialog.
                            state = 0;
                        }
                        break;
                    }
                case 3:
                    // A .class selection, or any marked entry, starts CleanupTask on its own
                    // thread. Otherwise an unmarked entry with a zip-filter extension opens
                    // ZipOpener, and anything else does nothing.
                    if (!getActivePane().getSelectedName().toLowerCase().endsWith(".class") && getActivePane().getMarkedCount() <= 0)
                    {
                        if (AppConfig.zipFilter.containsWord(FileStore.getExtension(getActivePane().getSelectedName().toLowerCase())))
                        {
                            new ZipOpener();
                        }
                    }
                    else
                    {
                        Thread t = new Thread(new CleanupTask());
                        t.start();
                    }
                    break;
                case 4:
                    {
                        String sel = getActivePane().getSelectedName();
                        if (!sel.endsWith("/") && !sel.equals("..."))
                        {
                            new AppController();
                        }
                        break;
                    }
                case 5:
                    // Transfer between directories. It is refused with strings[39] when the other
                    // pane is a plain directory equal to this one or one character long. Otherwise
                    // a state-5 prompt confirms, and its answer runs TransferTask(true) into a
                    // directory or ArchiveInsertTask into an archive.
                    if (getInactivePane().archive == null &&
                        (leftPane.directory.equals(rightPane.directory) || getInactivePane().directory.length() == 1))
                    {
                        messageBox = new TextPanel(AppConfig.strings[39]);
                        state = 0;
                    }
                    else if (getActivePane().getMarkedCount() != 0 || !getActivePane().getSelectedName().equals("..."))
                    {
                        state = 5;
                        layoutDialog();
                        BrowseState other = getInactivePane();
                        if (other.archive != null)
                        {
                            dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[40]).append(
                                Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[42]).append("\n").append(other.archiveName).append(getInactivePane().archivePath).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                        }
                        else
                        {
                            dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[46]).append(
                                Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[42]).append("\n").append(other.directory).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                        }
                    }
                    break;
                case 6:
                    // Like code 5, but the refusal ignores archives and uses strings[47], and the
                    // confirmed state-6 answer runs TransferTask(false).
                    if (leftPane.directory.equals(rightPane.directory) || getInactivePane().directory.length() == 1)
                    {
                        messageBox = new TextPanel(AppConfig.strings[47]);
                        state = 0;
                    }
                    else if (getActivePane().getMarkedCount() != 0 || !getActivePane().getSelectedName().equals("..."))
                    {
                        state = 6;
                        layoutDialog();
                        dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[48]).append(
                            Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[42]).append("\n").append(getInactivePane().directory).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf, true);
                    }
                    break;
                case 7:
                    // TaskDialog gets mode 0 here, mode 1 from a held code 6 and mode 2 from menu
                    // command 36.
                    new TaskDialog(0);
                    break;
                case 8:
                case 20:
                    // Deletion prompt: state 3 makes key 19 or 17 run DeleteTask, and any other
                    // key drops the dialog.
                    if (getActivePane().getMarkedCount() != 0 || !getActivePane().getSelectedName().equals("..."))
                    {
                        state = 3;
                        layoutDialog();
                        dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[43]).append(
                            Math.max(getActivePane().getMarkedCount(), 1)).append(AppConfig.strings[44]).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf);
                    }
                    break;
                case 1:
                case 17:
                    menuOpen = true;
                    needsRepaint = false;
                    break;
                case 14:
                    getActivePane().select(1);
                    break;
                case 18:
                    leftPaneActive = !leftPaneActive;
                    break;
                case 19:
                    // Opening a selection is checked in this order: .mtsk asks first with state 1,
                    // then a zip-filter extension opens the archive in place, then text, image and
                    // .class, and anything else goes to openSelected.
                    BrowseState cur = getActivePane();
                    String fname = cur.getSelectedName().toLowerCase();
                    if (fname.endsWith(".mtsk"))
                    {
                        state = 1;
                        layoutDialog();
                        dialog = new MessageDialog(new StringBuffer().append(AppConfig.strings[45]).append("\n[ask]").toString(), leftPaneActive, dialogInUpperHalf);
                        break;
                    }
                    if (AppConfig.zipFilter.containsWord(FileStore.getExtension(fname)))
                    {
                        BrowseState opened = getActivePane();
                        // On success archivePath is emptied so browsing starts at an empty path
                        // inside the archive, and reload lists it; on failure openFile has already
                        // set an error box.
                        if (openFile(opened, opened.getSelectedName()))
                        {
                            opened.archivePath = "";
                            opened.reload();
                        }
                    }
                    else
                    {
                        if (AppConfig.txtFilter.containsWord(FileStore.getExtension(fname)))
                        {
                            new AppController();
                            break;
                        }
                        if (AppConfig.imageFilter.containsWord(FileStore.getExtension(fname)))
                        {
                            new ImageViewer();
                            break;
                        }
                        if (fname.endsWith(".class"))
                        {
                            // For .class files the full path is stored on MT.menu together with a
                            // new Library, and ClassRunTask runs on its own thread with the same
                            // path.
                            MainMenu menu = MT.menu;
                            String classPath = new StringBuffer().append(getActivePane().directory).append(getActivePane().getSelectedName()).toString();
                            menu.classPath = classPath;
                            menu.library = new Library();
                            Thread t = new Thread(new ClassRunTask(menu, classPath));
                            t.start();
                            break;
                        }
                        cur.openSelected();
                    }
                    break;
                case 15:
                    getActivePane().select(3);
                    break;
                case 16:
                    new InfoScreen();
                    break;
            }
            self.repaint();
            return;
        }
        // Answer to the dialog or message box currently shown
        switch (state)
        {
            case 0:
                dialog = null;
                messageBox = null;
                break;
            // State 1 (.mtsk prompt): key 17 or 19 loads the file through MT.loader and rebuilds
            // both panes. Any key closes the dialog and resets state to 0.
            case 1:
                if (keyCode == 17 || keyCode == 19)
                {
                    MT.loader.loadFile(new StringBuffer().append(getActivePane().directory).append(getActivePane().getSelectedName()).toString());
                    leftPane.rebuild();
                    rightPane.rebuild();
                }
                dialog = null;
                state = 0;
                break;
            case 2:
                // State 2 records only action 0 in confirmed and leaves the dialog in place.
                if (keyCode == 0)
                {
                    confirmed = true;
                }
                break;
            case 3:
                if (keyCode != 19 && keyCode != 17)
                {
                    dialog = null;
                }
                else
                {
                    new DeleteTask();
                }
                break;
            case 4:
                // State 4 passes a choice of 1 to 4 to TransferTask and resumes it; other keys are
                // ignored and the dialog stays.
                if (keyCode > 0 && keyCode < 5)
                {
                    TransferTask.choice = keyCode;
                    TransferTask.resume();
                }
                break;
            case 5:
                // Confirm keys start the transfer the state-5 prompt named: TransferTask(true)
                // when the other pane is a directory, ArchiveInsertTask when it holds an archive.
                if (keyCode != 19 && keyCode != 17)
                {
                    dialog = null;
                }
                else if (getInactivePane().archive == null)
                {
                    new TransferTask(true);
                }
                else
                {
                    new ArchiveInsertTask();
                }
                break;
            case 6:
                if (keyCode != 19 && keyCode != 17)
                {
                    dialog = null;
                }
                else
                {
                    new TransferTask(false);
                }
                break;
            case 9:
                // Same memory-box handling as in archive mode.
                messageBox = null;
                if (keyCode == 19)
                {
                    BrowseState.textCache = new String[200][];
                    BrowseState.keyCache = new String[200];
                    FileBrowser.resultList = null;
                    System.gc();
                    showMemoryInfo();
                    return;
                }
                needsRepaint = true;
                repaint();
                return;
            case 10:
                AppConfig.showChangeNotice();
                return;
            default:
                // States not listed return without repainting.
                return;
        }
        self.repaint();
    }
    
    // Opens an archive with the configured engine; engine 0 tries the second one when the first fails.
    public static boolean openFile(BrowseState pane, String fileName)
    {
        String absPath = new StringBuffer("file://").append(pane.directory).append(fileName).toString();
        ArchiveEntry[] entries;
        // zipEngine chooses the archive engine: 0 tries ArchiveReader and falls back to
        // ZipArchive, 1 uses ArchiveReader only, and 2 uses ZipArchive only. archiveEngine records
        // which one succeeded.
        if (AppConfig.zipEngine == 0)
        {
            try
            {
                entries = ArchiveReader.read(absPath);
                pane.archiveEngine = 0;
            }
            catch (IOException e1)
            {
                try
                {
                    entries = ZipArchive.read(absPath);
                    pane.archiveEngine = 1;
                }
                catch (IOException e2)
                {
                    // When both engines fail, the box reports both exceptions together with
                    // ZipArchive.lastError.
                    messageBox = new TextPanel(new StringBuffer().append("chen：\n").
                        append(e1.toString()).append("\nrsRk：").append(ZipArchive.lastError).append("\n").
                        append(e2.toString()).toString(), true);
                    state = 0;
                    return false;
                }
            }
        }
        else if (AppConfig.zipEngine == 1)
        {
            try
            {
                entries = ArchiveReader.read(absPath);
                pane.archiveEngine = 0;
            }
            catch (IOException e)
            {
                messageBox = new TextPanel(new StringBuffer().append(AppConfig.strings[49]).
                    append("(chen)\n").append(e.toString()).toString(), true);
                state = 0;
                return false;
            }
        }
        else
        {
            try
            {
                entries = ZipArchive.read(absPath);
                pane.archiveEngine = 1;
            }
            catch (IOException e)
            {
                messageBox = new TextPanel(new StringBuffer().append(AppConfig.strings[49]).
                    append("(ZipMe)").append(ZipArchive.lastError).append("\n").append(e.toString()).toString(), true);
                state = 0;
                return false;
            }
        }
        pane.archive = new ArchiveIndex(entries);
        pane.archiveName = fileName;
        // A collection is requested once the entry list has been wrapped in the index.
        System.gc();
        return true;
    }
    
    /**
     * Handles held keys. Each call that is not skipped claims a new generation, which stops any
     * repeat loop already running. Codes 0 and 10 to 13 then start a fresh repeat thread, while
     * the other handled codes act once with their long-press meanings.
     */
    protected final void onLongPress(int keyCode)
    {
        if (skipNextKey)
        {
            skipNextKey = false;
            return;
        }
        FileBrowserCanvas self = this;
        // repeatGeneration is written before any thread starts, so run reads this call's value;
        // the increment also makes older loops fail their next check.
        repeatGeneration = ++keyGeneration;
        // While the active pane shows an archive, held keys act on it unless the menu, a dialog
        // or a box is shown.
        if (getActivePane().archive != null && !menuOpen && dialog == null && messageBox == null)
        {
            if (skipNextKey)
            {
                skipNextKey = false;
                return;
            }
            switch (keyCode)
            {
                default:
                    return;
                case 0:
                case 10:
                case 11:
                case 12:
                case 13:
                    lastKeyCode = keyCode;
                    Thread t = new Thread(self);
                    t.start();
                    break;
                case 1:
                    // Code 1 rereads the active pane's listing.
                    getActivePane().reload();
                    break;
                case 5:
                    {
                        BrowseState other = getInactivePane();
                        other.archive = null;
                        other.directory = getActivePane().directory;
                        other.reload();
                    }
                    break;
                case 6:
                    new PasteDialog();
                    break;
                case 14:
                    // Code 14 held selects with mode 2.
                    getActivePane().select(2);
                    break;
            }
            self.repaint();
            return;
        }
        if (menuOpen)
        {
            // With the menu open, only the four movement codes repeat, and run steps the menu with
            // them.
            if (keyCode == 10 || keyCode == 11 ||
                keyCode == 13 || keyCode == 12)
            {
                lastKeyCode = keyCode;
                Thread t = new Thread(this);
                t.start();
            }
            return;
        }
        if (dialog != null || messageBox != null)
        {
            return;
        }
        switch (keyCode)
        {
            default:
                return;
            case 0:
            case 10:
            case 11:
            case 12:
            case 13:
                lastKeyCode = keyCode;
                Thread t = new Thread(self);
                t.start();
                break;
            case 1:
                getActivePane().reload();
                break;
            case 2:
                // Held code 2 opens FileInfoDialog instead of the short info dialog.
                new FileInfoDialog();
                break;
            case 5:
                {
                    BrowseState other = getInactivePane();
                    other.archive = null;
                    other.directory = getActivePane().directory;
                    other.entries = getActivePane().entries;
                    other.scrollTop = 0;
                    other.cursor = 0;
                    other.rebuild();
                }
                break;
            case 6:
                new TaskDialog(1);
                break;
            case 14:
                getActivePane().select(2);
                break;
        }
        self.repaint();
    }
    
    /**
     * Ends auto-repeat: bumping keyGeneration makes any running run loop exit on its next check,
     * and -1 is a code that handleKeyPress ignores.
     */
    protected final void resetState()
    {
        lastKeyCode = -1;
        ++keyGeneration;
        lastTimeMillis = System.currentTimeMillis();
    }
    
    /**
     * Draws in priority order: a message box alone; otherwise, when needsRepaint is false, only
     * the menu or the active pane. Otherwise it draws the full screen: header, path, both panes,
     * the divider at paneWidth, then the dialog and the menu on top.
     */
    protected final void paint(Graphics g)
    {
        g.setFont(AppConfig.font);
        if (messageBox != null)
        {
            messageBox.draw(g);
            return;
        }
        if (!needsRepaint)
        {
            if (menuOpen)
            {
                // The menu opens beside the active pane, at x 2 on the left or just right of the
                // divider, one line plus 3 px down.
                mainMenu.draw(g, leftPaneActive ? 2 : AppConfig.paneWidth + 3, AppConfig.lineHeight + 3);
            }
            else
            {
                getActivePane().draw(g);
            }
            return;
        }
        // Header band one line high across the screen, using palette colours 0 to 2, with colour 3
        // for the path text.
        GradientUtil.drawGradientBand(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight,
            AppConfig.palette[0], AppConfig.palette[1], AppConfig.palette[2]);
        g.setColor(AppConfig.palette[3]);
        BrowseState pane = getActivePane();
        // Inside an archive the header shows directory, archive name, "/" and the inner path.
        String pathText = (pane.archive != null) ? new StringBuffer().append(pane.directory).append(pane.archiveName).append("/").append(pane.archivePath).toString() : pane.directory;
        int textW = GradientUtil.measureText(pathText) + 1;
        // A path that fits is left-aligned. A longer one is right-aligned at the screen edge so
        // its end stays visible: a 300 px path on a 240 px screen starts at x = -61.
        if (textW < AppConfig.screenWidth)
        {
            g.drawString(pathText, 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawString(pathText, AppConfig.screenWidth - 1, 0, Graphics.TOP | Graphics.RIGHT);
        }
        leftPane.draw(g);
        rightPane.draw(g);
        g.setColor(AppConfig.palette[4]);
        g.drawLine(AppConfig.paneWidth, AppConfig.lineHeight, AppConfig.paneWidth, AppConfig.screenHeight);
        if (dialog != null)
        {
            dialog.draw(g, dialogPosition[0], dialogPosition[1]);
        }
        if (menuOpen)
        {
            mainMenu.draw(g, leftPaneActive ? 2 : AppConfig.paneWidth + 3, AppConfig.lineHeight + 3);
        }
    }
    
    /**
     * Applies a command id from mainMenu. Navigation and file ids open screens or tasks; the 3xx
     * ids change a preference, mark it in the matching submenu, save the settings and refresh the
     * panes. Ids 25 and 26 return without repainting; every other id, handled or not, ends in
     * repaint.
     */
    public final void handleMenuCommand(int id)
    {
        BrowseState pane = getActivePane();
        switch (id)
        {
            case 7:
                MT.quit();
                break;
            case 11:
                // The new-file command runs only outside an archive, and only when the selection
                // is not "..." or something is marked.
                if ((!pane.getSelectedName().equals("...") || pane.getMarkedCount() > 0) && pane.archive == null)
                {
                    new NewFileDialog();
                    break;
                }
                break;
            case 12:
                if (pane.archive == null)
                {
                    new FileBrowser();
                }
                break;
            case 13:
                // Shows the stored FileBrowser.resultList, if one exists.
                if (FileBrowser.resultList != null)
                {
                    MT.display.setCurrent(FileBrowser.resultList);
                }
                break;
            case 21:
                if (pane.archive == null)
                {
                    new ZipOpener();
                }
                break;
            case 22:
                if (pane.archive == null)
                {
                    new ArchiveOpener();
                }
                break;
            case 23:
                if (pane.archive == null)
                {
                    new SearchScreen();
                }
                break;
            case 25:
                // Runs RefreshTask on its own thread and returns at once without repainting.
                new Thread(new RefreshTask(this)).start();
                return;
            case 26:
                MT.display.setCurrent(new HelpScreen());
                return;
            case 311:
                // Theme ids 311 to 313 set AppConfig.mode to 0, 1 or 2 and mark it in m_theme. 311
                // and 312 also tell MT.loader; 313 applies customSkin through parseSettings.
                mainMenu.items[2].children[0].select(AppConfig.mode = 0);
                MT.loader.select(0);
                AppConfig.saveSettings();
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 312:
                mainMenu.items[2].children[0].select(AppConfig.mode = 1);
                MT.loader.select(1);
                AppConfig.saveSettings();
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 313:
                mainMenu.items[2].children[0].select(AppConfig.mode = 2);
                AppConfig.parseSettings(AppConfig.customSkin);
                AppConfig.saveSettings();
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 314:
                MT.display.setCurrent(new SkinEditor());
                break;
            case 321:
                // Font ids set fontSize 0 to 2 and refresh the font. They reset cursor and scroll
                // in both panes before rebuilding, so both lists restart at the top.
                AppConfig.fontSize = 0;
                AppConfig.updateFont();
                AppConfig.saveSettings();
                {
                    BrowseState l = leftPane;
                    BrowseState r = leftPane;
                    BrowseState r2 = rightPane;
                    rightPane.scrollTop = 0;
                    r2.cursor = 0;
                    r.scrollTop = 0;
                    l.cursor = 0;
                }
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 322:
                AppConfig.fontSize = 1;
                AppConfig.updateFont();
                AppConfig.saveSettings();
                {
                    BrowseState l = leftPane;
                    BrowseState r = leftPane;
                    BrowseState r2 = rightPane;
                    rightPane.scrollTop = 0;
                    r2.cursor = 0;
                    r.scrollTop = 0;
                    l.cursor = 0;
                }
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 323:
                AppConfig.fontSize = 2;
                AppConfig.updateFont();
                AppConfig.saveSettings();
                {
                    BrowseState l = leftPane;
                    BrowseState r = leftPane;
                    BrowseState r2 = rightPane;
                    rightPane.scrollTop = 0;
                    r2.cursor = 0;
                    r.scrollTop = 0;
                    l.cursor = 0;
                }
                leftPane.rebuild();
                rightPane.rebuild();
                break;
            case 331:
                // Engine ids store zipEngine 0 to 2, which openFile reads on the next archive
                // open.
                mainMenu.items[2].children[2].select(AppConfig.zipEngine = 0);
                AppConfig.saveSettings();
                break;
            case 332:
                mainMenu.items[2].children[2].select(AppConfig.zipEngine = 1);
                AppConfig.saveSettings();
                break;
            case 333:
                mainMenu.items[2].children[2].select(AppConfig.zipEngine = 2);
                AppConfig.saveSettings();
                break;
            case 341:
                mainMenu.items[2].children[3].select(AppConfig.encodingIndex = 0);
                // The encoding ids also copy the resulting encoding name into StatusBar.encoding.
                StatusBar.encoding = AppConfig.getEncodingName();
                AppConfig.saveSettings();
                break;
            case 342:
                mainMenu.items[2].children[3].select(AppConfig.encodingIndex = 1);
                StatusBar.encoding = AppConfig.getEncodingName();
                AppConfig.saveSettings();
                break;
            case 351:
                // For each sort id, the selected name in both panes survives the re-sort through
                // selectByName, and the text and key caches are replaced with empty arrays. Order
                // 0 rereads the listing, 1 and 2 sort the current entries, and 3 uses sortForPane.
                mainMenu.items[2].children[4].select(AppConfig.sortOrder = 0);
                {
                    String sel1 = leftPane.getSelectedName();
                    leftPane.reload();
                    leftPane.selectByName(sel1);
                    String sel2 = rightPane.getSelectedName();
                    rightPane.reload();
                    rightPane.selectByName(sel2);
                    BrowseState.textCache = new String[200][];
                    BrowseState.keyCache = new String[200];
                    AppConfig.saveSettings();
                }
                break;
            case 352:
                mainMenu.items[2].children[4].select(AppConfig.sortOrder = 1);
                {
                    String sel1 = leftPane.getSelectedName();
                    leftPane.entries = PathNormalizer.sort(leftPane.entries);
                    leftPane.selectByName(sel1);
                    String sel2 = rightPane.getSelectedName();
                    rightPane.entries = PathNormalizer.sort(rightPane.entries);
                    rightPane.selectByName(sel2);
                    BrowseState.textCache = new String[200][];
                    BrowseState.keyCache = new String[200];
                    AppConfig.saveSettings();
                }
                break;
            case 353:
                mainMenu.items[2].children[4].select(AppConfig.sortOrder = 2);
                {
                    String sel1 = leftPane.getSelectedName();
                    leftPane.entries = PathNormalizer.sort(leftPane.entries);
                    leftPane.selectByName(sel1);
                    String sel2 = rightPane.getSelectedName();
                    rightPane.entries = PathNormalizer.sort(rightPane.entries);
                    rightPane.selectByName(sel2);
                    BrowseState.textCache = new String[200][];
                    BrowseState.keyCache = new String[200];
                    AppConfig.saveSettings();
                }
                break;
            case 354:
                mainMenu.items[2].children[4].select(AppConfig.sortOrder = 3);
                {
                    String sel1 = leftPane.getSelectedName();
                    leftPane.entries = PathNormalizer.sortForPane(leftPane.entries, leftPane);
                    leftPane.selectByName(sel1);
                    String sel2 = rightPane.getSelectedName();
                    rightPane.entries = PathNormalizer.sortForPane(rightPane.entries, rightPane);
                    rightPane.selectByName(sel2);
                    BrowseState.textCache = new String[200][];
                    BrowseState.keyCache = new String[200];
                    AppConfig.saveSettings();
                }
                break;
            case 4:
                new InfoScreen();
                break;
            case 36:
                new TaskDialog(2);
                break;
        }
        repaint();
    }
    
    /**
     * Body of each auto-repeat thread: replays lastKeyCode until its generation goes stale. In the
     * menu it steps mainMenu every 180 ms. Elsewhere it calls handleKeyPress every 150 ms, then
     * every 100 ms, so steps fall at 0, 150, 300, 450, 600 and 750 ms, then every 100 ms.
     */
    public final void run()
    {
        // Each auto-repeat thread takes the generation claimed by the long press that started it
        // and loops only while it is still current; resetState or a newer long press bumps
        // keyGeneration, which makes every older loop exit on its next check.
        int myGen = repeatGeneration;
        int iter = 0;
        int delay = menuOpen ? 180 : 150;
        while (myGen == keyGeneration)
        {
            if (menuOpen)
            {
                mainMenu.handleKey(lastKeyCode);
                repaint();
            }
            else
            {
                handleKeyPress(lastKeyCode);
            }
            try
            {
                // An interrupted or failed sleep is ignored and the loop goes on.
                Thread.sleep(delay);
            }
            catch (Exception e)
            {
            }
            ++iter;
            // The faster rate starts only if the menu is closed when the fifth step finishes.
            if (iter == 5 && !menuOpen)
            {
                delay = 100;
            }
        }
    }
    
    /**
     * Switches the display to a new AboutScreen; it is static, so callers need no canvas
     * reference.
     */
    public static void showAbout()
    {
        MT.display.setCurrent(new AboutScreen());
    }
}

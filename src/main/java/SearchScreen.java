/*
 * Shows one statically built form for search text, replacement and a case option; OK closes it and
 * starts run on a new thread. run splits the text into words and checks every .class name among
 * the marked entries, or the whole listing. When any word is found in a file's bytes, the name is
 * listed, and with a non-empty replacement the changed bytes are written back. Progress shows in a
 * message box in state 2, and a set FileBrowserCanvas.confirmed stops the loop before the next
 * name.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Finds text in the constant-pool strings of the marked .class files, or of all in the active
 * folder, and can replace it; the files found go to the result list.
 */
final class SearchScreen implements CommandListener, Runnable {
    /**
     * The form and its fields are static, so the last entries are still there when the screen
     * opens again; each new SearchScreen only becomes the form's listener.
     */
    private static Form form = new Form(AppConfig.strings[6]);
    private static TextField textField = new TextField(AppConfig.strings[61], "", 100, TextField.ANY);
    private static TextField replaceField = new TextField(AppConfig.strings[58], "", 100, TextField.ANY);
    private static ChoiceGroup caseChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{AppConfig.strings[57]}, null);

    static {
        form.append(textField);
        form.append(replaceField);
        form.append(caseChoice);
        form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
    }

    SearchScreen() {
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.mainCanvas);
        if (command.getPriority() == 0) {
            MT.mainCanvas.repaint();
            new Thread(this).start();
        }
    }

    public void run() {
        // The panes are painted first, so the message box shows over them and not over the form.
        MT.mainCanvas.serviceRepaints();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        String text = textField.getString();
        // An empty search text shows a message, returns to state 0 and scans nothing.
        if (text.length() == 0) {
            FileBrowserCanvas.state = 0;
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[59], true);
            MT.mainCanvas.repaint();
            return;
        }
        String replacement = replaceField.getString();
        boolean matchCase = caseChoice.isSelected(0);
        // Any of the words matches; empty pieces between spaces are left out.
        LineList pieces = new LineList(text, " ");
        LineList words = new LineList();
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i).length() > 0) {
                words.add(pieces.get(i));
            }
        }
        BrowseState pane = FileBrowserCanvas.getActivePane();
        String folder = pane.directory;
        // Marked names take precedence over the full listing, and names without the .class ending
        // are skipped in the loop.
        String[] names = pane.getMarkedCount() > 0 ? pane.markedNames() : pane.entries;
        ResultList results = FileBrowser.resultList = new ResultList(folder);
        // State 2 with confirmed cleared lets the scan be stopped; the loop tests confirmed before
        // each name.
        FileBrowserCanvas.state = 2;
        FileBrowserCanvas.confirmed = false;
        FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[69]);
        String name = "";
        try {
            for (int i = 0; i < names.length && !FileBrowserCanvas.confirmed; i++) {
                name = names[i];
                if (!name.endsWith(".class")) {
                    continue;
                }
                FileBrowserCanvas.messageBox.setText(AppConfig.strings[69] + "\n" + name + "\n" + AppConfig.strings[67] + ":"
                        + results.items.size() + "\n" + AppConfig.strings[68]);
                MT.mainCanvas.repaint();
                byte[] data = FileStore.readFile(folder + name);
                if (matchCase ? StringUtil.containsAnyLiteral(data, words.toArray()) : StringUtil.containsAnyText(data, words.toArray())) {
                    results.add(name);
                    // The replacement uses the whole search text, not the separate words, and the
                    // file is written only when replaceInBytes returns a non-null array.
                    byte[] changed = replacement.length() > 0 ? StringUtil.replaceInBytes(data, text, replacement) : null;
                    if (changed != null) {
                        FileStore.writeFile(folder + name, changed);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole search without showing the result list, and the message
            // names the file being handled.
            FileBrowserCanvas.state = 0;
            FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[38] + "\n" + name + "\n" + e, true);
            MT.mainCanvas.repaint();
            return;
        }
        FileBrowserCanvas.messageBox = null;
        FileBrowserCanvas.state = 0;
        // The pane is reloaded after the scan, since replacements may have rewritten files in it.
        pane.reload();
        // The rows are filled only here, once, from every name added during the scan.
        results.show();
        MT.display.setCurrent(results);
    }
}

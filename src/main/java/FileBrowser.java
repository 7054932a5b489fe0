/*
 * Searches the file system for names that contain a typed substring. The constructor shows a
 * shared form; when OK is chosen, commandAction strips "*" from the pattern and starts a thread
 * for run(). run picks the start directory, shows a progress panel, walks the tree with
 * scanDirectory and then shows resultList. Setting FileBrowserCanvas.confirmed to true stops the
 * walk, and run resets it to false before starting.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FileBrowser implements Runnable, CommandListener {
   /**
    * The pane that is active when the browser is created supplies the current directory for the
    * search.
    */
   private BrowseState root = FileBrowserCanvas.getActivePane();
   private String filter;
   private boolean recursive;
   /**
    * The form and its controls are static, so every FileBrowser reuses them. Each constructor
    * registers the new instance as the listener.
    */
   private static Form form = new Form(AppConfig.strings[1]);
   private static TextField nameField = new TextField(AppConfig.strings[81], "*", 15, TextField.ANY);
   static ResultList resultList;
   private static String currentPath;
   private static ChoiceGroup rootChoice;
   private static ChoiceGroup recursiveChoice;

   static {
      form.append(nameField);
      form.addCommand(new Command(AppConfig.strings[82], Command.OK, 0));
      form.addCommand(new Command(AppConfig.strings[83], Command.BACK, 1));
      String[] rootOptions = new String[]{AppConfig.strings[84], AppConfig.strings[85], AppConfig.strings[86]};
      String[] recursiveOptions = new String[]{AppConfig.strings[55], AppConfig.strings[56]};
      rootChoice = new ChoiceGroup(AppConfig.strings[87], ChoiceGroup.EXCLUSIVE, rootOptions, null);
      recursiveChoice = new ChoiceGroup(AppConfig.strings[88], ChoiceGroup.EXCLUSIVE, recursiveOptions, null);
      form.append(rootChoice);
      form.append(recursiveChoice);
   }

   public FileBrowser() {
      form.setCommandListener(this);
      MT.display.setCurrent(form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      MT.display.setCurrent(MT.mainCanvas);
      // Only the OK command has priority 0. BACK (priority 1) just returns to the canvas.
      if (command.getPriority() == 0) {
         // Wildcards are dropped, and the rest is matched as a plain substring, so "*.jar" becomes
         // ".jar".
         this.filter = StringUtil.replaceAllText("*", "", nameField.getString());
         MT.mainCanvas.repaint();
         (new Thread(this)).start();
      }

   }

   public final void run() {
      // The short pause lets the canvas repaint before the scan starts.
      MT.mainCanvas.serviceRepaints();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         ;
      }

      switch(rootChoice.getSelectedIndex()) {
      case 0:
         currentPath = this.root.directory;
         break;
      case 1:
         if (this.root.directory.length() > 1) {
            // Option 1 keeps only the first path component. For example, "/e:/books/" has its next
            // "/" at index 3, giving "/e:/", while a bare "/" falls through to the root.
            currentPath = this.root.directory.substring(0, this.root.directory.indexOf("/", 1) + 1);
            break;
         }

         currentPath = "/";
         break;
      case 2:
         currentPath = "/";
      }

      resultList = null;
      resultList = new ResultList(currentPath);
      FileBrowserCanvas.state = 2;
      FileBrowserCanvas.confirmed = false;
      FileBrowserCanvas.messageBox = new TextPanel(AppConfig.strings[69] + "\n" + currentPath + "\n" + AppConfig.strings[68]);
      // The first recursion option (strings[55]) enables descending into subdirectories.
      this.recursive = recursiveChoice.getSelectedIndex() == 0;
      this.scanDirectory(currentPath, "");
      FileBrowserCanvas.messageBox = null;
      resultList.show();
      MT.display.setCurrent(resultList);
   }

   /**
    * Empty names are skipped, which excludes the start directory itself. An empty filter matches
    * every other name.
    */
   private void addIfMatch(String name) {
      if (name.length() > 0 && (this.filter.length() == 0 || name.indexOf(this.filter) != -1)) {
         resultList.add(name);
      }

   }

   /**
    * name is the path relative to currentPath, and it grows by one entry per level. At "/" the
    * file system roots are listed instead of opening a connection. An IOException ends only this
    * directory's listing, and the caller's loop carries on with its next entry.
    */
   private void scanDirectory(String path, String name) {
      try {
         if (FileBrowserCanvas.confirmed) {
            return;
         }
         // This call adds the directory being entered, so in recursive mode each directory is
         // listed once, on entry.
         this.addIfMatch(name);

         Enumeration entries;
         if (path.length() > 1) {
            FileConnection dir = FileStore.openConnection(path);
            try {
               entries = dir.list("*", true);
            } finally {
               dir.close();
            }
         } else {
            entries = FileSystemRegistry.listRoots();
         }

         while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            // Entries that end in "/" are directories. A directory is entered when recursing, and
            // only added as a name otherwise.
            if (entry.endsWith("/")) {
               if (FileBrowserCanvas.confirmed) {
                  return;
               }
               // The progress text shows the directory being scanned and how many matches have
               // been found so far.
               FileBrowserCanvas.messageBox.setText(AppConfig.strings[69] + "\n" + path + entry + "\n" + AppConfig.strings[67] + ":"
                  + resultList.items.items.size() + "\n" + AppConfig.strings[68]);
               MT.mainCanvas.repaint();
               if (recursive) {
                  this.scanDirectory(path + entry, name + entry);
               } else {
                  this.addIfMatch(name + entry);
               }
            } else {
               this.addIfMatch(name + entry);
               if (FileBrowserCanvas.confirmed) {
                  return;
               }
            }
         }

      } catch (IOException e) {
         return;
      }
   }
}

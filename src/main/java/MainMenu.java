import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Dispatches the commands of the main, list, bookmark, search-form and confirmation screens.
 */
public final class MainMenu implements Runnable, CommandListener {
   private Category[] menuItems;
   public OptionMenu listScreen = new OptionMenu(AppConfig.strings[208]);
   public OptionMenu bookmarkScreen = new OptionMenu(AppConfig.strings[209]);
   public OptionMenu mainScreen;
   private Form editForm;
   private TextField editField;
   public Display display;
   private Command openCommand;
   private Command chooseCommand;
   private Command startCommand;
   private Command shareCommand;
   private Command deleteCommand;
   private Command addBookmarkCommand;
   private Command renameCommand;
   private Command removeBookmarkCommand;
   private Command cancelCommand;
   private Command backCommand;
   private Command exitCommand;
   private Command infoCommand;
   private OptionMenu confirmScreen;
   private Command bookmarkInfoCommand;
   public String currentUrl = "";
   public DownloadTask downloadTask;
   public boolean searching;
   public boolean atRoot = true;
   SearchIndex searchIndex;
   public Library library;
   public int selectedIndex;
   int tempIndex;
   int bookmarkIndex;

   public MainMenu() {
      this.display = MT.display;
      this.openCommand = new Command(AppConfig.strings[187], 4, 0);
      this.chooseCommand = new Command(AppConfig.strings[82], 4, 0);
      this.startCommand = new Command(AppConfig.strings[210], 1, 0);
      this.shareCommand = new Command(AppConfig.strings[211], 1, 0);
      this.backCommand = new Command(AppConfig.strings[160], 1, 0);
      this.exitCommand = new Command(AppConfig.strings[60], 2, 0);
      this.infoCommand = new Command(AppConfig.strings[212], 1, 0);
      DataStore.init();
      // Item order fixes the choice indices 0..3 handled in commandAction.
      this.mainScreen = new OptionMenu("Main", new String[]{AppConfig.strings[207], AppConfig.strings[209], AppConfig.strings[208], AppConfig.strings[61]});
      new MenuBuilder(this);
      this.deleteCommand = new Command(AppConfig.strings[213], 1, 0);
      this.renameCommand = new Command(AppConfig.strings[214], 1, 0);
      this.mainScreen.setSelectCommand(this.chooseCommand);
      this.mainScreen.setCommands(new Command[]{this.backCommand, this.exitCommand});
      this.mainScreen.setCommandListener(this);
      this.listScreen.setSelectCommand(this.openCommand);
      this.listScreen.setCommands(new Command[]{this.startCommand, this.shareCommand, this.infoCommand, this.deleteCommand, this.renameCommand, this.backCommand, this.exitCommand});
      this.listScreen.setCommandListener(this);
      this.addBookmarkCommand = new Command(AppConfig.strings[215], 1, 0);
      this.removeBookmarkCommand = new Command(AppConfig.strings[216], 1, 0);
      this.bookmarkInfoCommand = new Command(AppConfig.strings[212], 4, 0);
      this.bookmarkScreen.setSelectCommand(this.bookmarkInfoCommand);
      this.bookmarkScreen.setCommands(new Command[]{this.addBookmarkCommand, this.removeBookmarkCommand, this.exitCommand});
      this.bookmarkScreen.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
       int choice;
       DetailScreen detailScreen;
      if (displayable == this.mainScreen) {
         if (command == this.chooseCommand) {
            // Choice 0 adds a new entry at the end of the library.
            if ((choice = this.mainScreen.getSelectedIndex()) == 0) {
               new AddScreen(this, this.library.size());
            } else if (choice == 1) {
               // Save and load tasks are joined, so the screen is switched only after they finish.
               this.runSaveTask();
               this.display.setCurrent(this.bookmarkScreen);
            } else if (choice == 2) {
               this.runLoadTask();
               this.display.setCurrent(this.listScreen);
            } else if (choice == 3) {
               this.editForm = new Form(AppConfig.strings[61]);
               this.editField = new TextField(AppConfig.strings[61], AppConfig.inputPath, 500, 0);
               this.editForm.append(this.editField);
               this.editForm.addCommand(this.chooseCommand);
               this.editForm.addCommand(this.exitCommand);
               this.editForm.setCommandListener(this);
               this.display.setCurrent(this.editForm);
            }
         } else if (command == this.exitCommand) {
            // Outside the root a three-item confirmation is shown; selecting index 1 reloads and
            // index 2 leaves.
            if (this.atRoot) {
               this.listScreen.clearItems();
               this.searching = false;
               this.display.setCurrent(MT.mainCanvas);
            } else {
               this.confirmScreen = new OptionMenu((String)null);
               this.confirmScreen.addItem(AppConfig.strings[177]);
               this.confirmScreen.addItem(AppConfig.strings[160]);
               this.confirmScreen.addItem(AppConfig.strings[31]);
               this.cancelCommand = new Command(AppConfig.strings[60], 2, 0);
               this.confirmScreen.setCommands(new Command[]{this.cancelCommand});
               this.confirmScreen.setCommandListener(this);
               this.display.setCurrent(this.confirmScreen);
            }
         } else if (command == this.backCommand) {
            this.searching = false;
            this.atRoot = true;
            this.listScreen.clearItems();
            this.fetchUrlAsync(this.currentUrl);
         }
      } else if (displayable == this.bookmarkScreen) {
         if (command == this.bookmarkInfoCommand) {
             // bookmarkIndex is stored so later edits from the detail screen refer to the same
             // entry.
             detailScreen = new DetailScreen(this, this.library.getTitle(this.bookmarkIndex = this.bookmarkScreen.getSelectedIndex()), this.library.getUrl(this.bookmarkIndex), this.library.getNotes(this.bookmarkIndex));
            this.display.setCurrent(detailScreen);
         } else if (command == this.addBookmarkCommand) {
            detailScreen = new DetailScreen(this);
            this.display.setCurrent(detailScreen);
         } else if (command == this.removeBookmarkCommand) {
            this.atRoot = false;
            // Removal is saved at once by a blocking save task.
            this.library.removeBookmark(this.bookmarkIndex = this.bookmarkScreen.getSelectedIndex());
            this.runSaveTask();
         } else if (command == this.exitCommand) {
            this.display.setCurrent(this.mainScreen);
         }
      } else if (displayable == this.listScreen) {
         if (command == this.backCommand) {
            this.searching = false;
            this.atRoot = true;
            this.listScreen.clearItems();
            this.fetchUrlAsync(this.currentUrl);
         } else if (command == this.exitCommand) {
            this.listScreen.clearItems();
            this.searching = false;
            this.display.setCurrent(this.mainScreen);
         } else {
            int[] page;
            if (command == this.openCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  // In search mode the visible row is mapped back to its library index; -1 means
                  // no match.
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               if (this.selectedIndex != -1) {
                  if ((page = this.library.readPage(this.selectedIndex)) != null) {
                     BookTextReader textReader = new BookTextReader(this.library);
                     String text = textReader.read(page);
                     this.downloadTask = new DownloadTask(this, text);
                  }
               }
            } else if (command == this.startCommand) {
               this.showCategories();
            } else if (command == this.shareCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               if (this.selectedIndex != -1) {
                  choice = this.library.getStart(this.selectedIndex);
                  int end = this.library.getEnd(this.selectedIndex);
                  this.display.setCurrent(new ReaderScreen(this, choice, end));
               }
            } else if (command == this.renameCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               // Only allowed outside search mode, since indices otherwise refer to filtered rows.
               if (this.selectedIndex != -1 && !this.searching) {
                  this.library.select(this.selectedIndex);
                  this.atRoot = false;
                  this.runLoadTask();
               }
            } else if (command == this.deleteCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               // Like the rename above, only allowed outside search mode.
               if (this.selectedIndex != -1 && !this.searching) {
                  EditScreen editScreen = new EditScreen(this);
                  this.display.setCurrent(editScreen);
               }
            } else if (command == this.infoCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               if (this.selectedIndex != -1) {
                  EditScreen editScreen = new EditScreen(this, this.library.getName(this.selectedIndex), this.library.getPath(this.selectedIndex), this.library.getMemo(this.selectedIndex));
                  this.display.setCurrent(editScreen);
                  // Returns so that nothing else in this method runs after the screen change.
                  return;
               }
            }
         }
      } else if (displayable == this.editForm) {
         if (command == this.chooseCommand) {
            this.searching = true;
            // The search runs on the typed text, which is also kept as the saved input path.
            this.searchIndex = new SearchIndex(this, this.editField.getString());
            AppConfig.inputPath = this.editField.getString();
            this.editField = null;
            this.editForm = null;
            this.listScreen.setTitle(AppConfig.strings[182]);
            this.display.setCurrent(this.listScreen);
         } else if (command == this.exitCommand) {
            this.searching = false;
            this.display.setCurrent(this.mainScreen);
            this.editField = null;
            this.editForm = null;
         }
      } else if (displayable == this.confirmScreen) {
         if (command == OptionMenu.defaultSelectCommand) {
            if (this.confirmScreen.getSelectedIndex() == 1) {
               this.atRoot = true;
               this.searching = false;
               this.listScreen.clearItems();
               this.fetchUrlAsync(this.currentUrl);
               this.confirmScreen = null;
               this.cancelCommand = null;
            } else if (this.confirmScreen.getSelectedIndex() == 2) {
               this.atRoot = true;
               this.confirmScreen = null;
               this.cancelCommand = null;
               this.display.setCurrent(MT.mainCanvas);
            }
         } else if (command == this.cancelCommand) {
            this.display.setCurrent(this.mainScreen);
         }
      } else if (displayable == null && command == this.exitCommand) {
         this.display.setCurrent(this.mainScreen);
      }

   }

   public final void showCategories() {
      if (!this.searching) {
         this.selectedIndex = this.listScreen.getSelectedIndex();
      } else {
         this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
      }

      if (this.selectedIndex != -1) {
          CategoryList categoryList = new CategoryList(this);
         this.menuItems = this.library.getCategories(this.selectedIndex);
         if (this.menuItems != null) {
            for(int index = 0; index < this.menuItems.length; ++index) {
               // Id 0 or below is shown as the "all" entry rather than a named category.
               categoryList.addItem(this.menuItems[index].id > 0 ? this.library.getCategoryName(this.menuItems[index].id) : "all");
            }
         }

         this.display.setCurrent(categoryList);
      }

   }

   /**
    * Parses the downloaded lines and stores the result as the page of selectedIndex.
    */
   public final void run() {
       ResponseReader reader = new ResponseReader(this.library);

      try {
         DownloadTask task = this.downloadTask;
         task.worker.lines.flush();
         StringBuffer text = new StringBuffer();

            for(int index = 0; index < task.worker.lines.items.size(); ++index) {
               text.append(task.worker.lines.items.elementAt(index).toString());
               text.append("\n");
            }

         reader.parse(text.toString().trim());
      } catch (IOException e) {
         // On a parse error an alert is shown; getResult() is then null and writePage keeps the old code.
         this.display.setCurrent(new Alert("", "erorr: " + reader.error, null, AlertType.ERROR));
      }

      this.downloadTask = null;
      this.atRoot = false;
      int[] result = reader.getResult();
      this.library.writePage(this.selectedIndex, result);
   }

   /**
    * Blocks the caller until the load finishes; an interrupt ends the wait early.
    */
   private void runLoadTask() {
       Thread thread;
      (thread = new Thread(new LoadTask(this))).start();

      try {
         thread.join();
      } catch (Exception e) {
         ;
      }

   }

   private void runSaveTask() {
       Thread thread;
      (thread = new Thread(new SaveTask(this))).start();

      try {
         thread.join();
      } catch (Exception e) {
         ;
      }

   }

   private void fetchUrlAsync(String url) {
      (new Thread(new FetchTask(this, url))).start();
   }

   /**
    * Static accessors let helper classes reach private members.
    */
   static Category[] menuItemsOf(MainMenu menu) {
      return menu.menuItems;
   }

   static void startSaveTask(MainMenu menu) {
      menu.runSaveTask();
   }

   static void startLoadTask(MainMenu menu) {
      menu.runLoadTask();
   }
}

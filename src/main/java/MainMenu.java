/*
 * Handles the commands of the screens it builds around a Library. Entries are chosen by list
 * position, or in search mode by position mapped through SearchIndex.lookup. The work is handed to
 * LoadTask, SaveTask and FetchTask threads: runLoadTask and runSaveTask wait for their thread to
 * end, while writeClassAsync returns at once. Any edit clears atRoot, writing or discarding the
 * class sets it again, and exit asks for confirmation only while it is clear. searching records
 * whether listScreen shows search results.
 */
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
 * Dispatches the commands of the main, method list, field list, search-form and confirmation screens.
 */
public final class MainMenu implements Runnable, CommandListener {
   /**
    * Filled by showCategories and read by other classes through exceptionTableOf.
    */
   private Category[] exceptionTable;
   public OptionMenu listScreen = new OptionMenu(AppConfig.strings[208]);
   public OptionMenu fieldScreen = new OptionMenu(AppConfig.strings[209]);
   public OptionMenu mainScreen;
   private Form editForm;
   private TextField editField;
   public Display display;
   private Command openCommand;
   private Command chooseCommand;
   private Command exceptionsCommand;
   private Command hexCommand;
   private Command editCommand;
   private Command addFieldCommand;
   private Command removeCommand;
   private Command removeFieldCommand;
   private Command cancelCommand;
   private Command saveCommand;
   private Command exitCommand;
   private Command infoCommand;
   private OptionMenu confirmScreen;
   private Command fieldInfoCommand;
   /**
    * The path that the save and confirm-save commands pass to FetchTask.
    */
   public String classPath = "";
   /**
    * Created when a method's code is opened. run() reads its lines, then clears it.
    */
   public DownloadTask downloadTask;
   /**
    * When true, list positions must be mapped through searchIndex before they are used as library
    * indexes.
    */
   public boolean searching;
   /**
    * False while there are changes that exit should offer to save.
    */
   public boolean atRoot = true;
   SearchIndex searchIndex;
   public Library library;
   /**
    * A library index rather than a list position. It is -1 when nothing is selected or the search
    * lookup fails.
    */
   public int selectedIndex;
   int tempIndex;
   /**
    * Remembers the field being viewed or removed so that later steps refer to the same entry.
    */
   int fieldIndex;

   /**
    * DataStore.init runs before the screens are built. cancelCommand is created only when the
    * confirmation screen is first needed.
    */
   public MainMenu() {
      this.display = MT.display;
      this.openCommand = new Command(AppConfig.strings[187], Command.OK, 0);
      this.chooseCommand = new Command(AppConfig.strings[82], Command.OK, 0);
      this.exceptionsCommand = new Command(AppConfig.strings[210], Command.SCREEN, 0);
      this.hexCommand = new Command(AppConfig.strings[211], Command.SCREEN, 0);
      this.saveCommand = new Command(AppConfig.strings[160], Command.SCREEN, 0);
      this.exitCommand = new Command(AppConfig.strings[60], Command.BACK, 0);
      this.infoCommand = new Command(AppConfig.strings[212], Command.SCREEN, 0);
      DataStore.init();
      // The positions of these four entries are the choice values 0 to 3 handled in commandAction.
      this.mainScreen = new OptionMenu("Main", new String[]{AppConfig.strings[207], AppConfig.strings[209], AppConfig.strings[208], AppConfig.strings[61]});
      new MenuBuilder(this);
      this.editCommand = new Command(AppConfig.strings[213], Command.SCREEN, 0);
      this.removeCommand = new Command(AppConfig.strings[214], Command.SCREEN, 0);
      this.mainScreen.setSelectCommand(this.chooseCommand);
      this.mainScreen.setCommands(new Command[]{this.saveCommand, this.exitCommand});
      this.mainScreen.setCommandListener(this);
      this.listScreen.setSelectCommand(this.openCommand);
      this.listScreen.setCommands(new Command[]{this.exceptionsCommand, this.hexCommand, this.infoCommand, this.editCommand, this.removeCommand, this.saveCommand, this.exitCommand});
      this.listScreen.setCommandListener(this);
      this.addFieldCommand = new Command(AppConfig.strings[215], Command.SCREEN, 0);
      this.removeFieldCommand = new Command(AppConfig.strings[216], Command.SCREEN, 0);
      this.fieldInfoCommand = new Command(AppConfig.strings[212], Command.OK, 0);
      this.fieldScreen.setSelectCommand(this.fieldInfoCommand);
      this.fieldScreen.setCommands(new Command[]{this.addFieldCommand, this.removeFieldCommand, this.exitCommand});
      this.fieldScreen.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
       int choice;
       DetailScreen detailScreen;
      if (displayable == this.mainScreen) {
         if (command == this.chooseCommand) {
            // 0 opens an add screen with the current library size, 1 shows fields after
            // runSaveTask finishes, 2 shows methods after runLoadTask finishes, and 3 opens the
            // search form.
            if ((choice = this.mainScreen.getSelectedIndex()) == 0) {
               new AddScreen(this, this.library.size());
            } else if (choice == 1) {
               this.runSaveTask();
               this.display.setCurrent(this.fieldScreen);
            } else if (choice == 2) {
               this.runLoadTask();
               this.display.setCurrent(this.listScreen);
            } else if (choice == 3) {
               this.editForm = new Form(AppConfig.strings[61]);
               // The search field is prefilled with the last search text and takes up to 500
               // characters.
               this.editField = new TextField(AppConfig.strings[61], AppConfig.inputPath, 500, TextField.ANY);
               this.editForm.append(this.editField);
               this.editForm.addCommand(this.chooseCommand);
               this.editForm.addCommand(this.exitCommand);
               this.editForm.setCommandListener(this);
               this.display.setCurrent(this.editForm);
            }
         } else if (command == this.exitCommand) {
            // With no pending changes, exit goes straight back to the canvas. Otherwise the
            // confirmation screen offers options where 1 saves, 2 discards and 0 does nothing.
            if (this.atRoot) {
               this.listScreen.clearItems();
               this.searching = false;
               this.display.setCurrent(MT.mainCanvas);
            } else {
               this.confirmScreen = new OptionMenu(null);
               this.confirmScreen.addItem(AppConfig.strings[177]);
               this.confirmScreen.addItem(AppConfig.strings[160]);
               this.confirmScreen.addItem(AppConfig.strings[31]);
               this.cancelCommand = new Command(AppConfig.strings[60], Command.BACK, 0);
               this.confirmScreen.setCommands(new Command[]{this.cancelCommand});
               this.confirmScreen.setCommandListener(this);
               this.display.setCurrent(this.confirmScreen);
            }
         } else if (command == this.saveCommand) {
            // Saving leaves search mode, marks the state as saved, empties the list and writes
            // classPath on a background thread.
            this.searching = false;
            this.atRoot = true;
            this.listScreen.clearItems();
            this.writeClassAsync(this.classPath);
         }
      } else if (displayable == this.fieldScreen) {
         if (command == this.fieldInfoCommand) {
             // fieldIndex is stored so later edits from the detail screen refer to the same
             // entry.
             detailScreen = new DetailScreen(this, this.library.getFieldName(this.fieldIndex = this.fieldScreen.getSelectedIndex()), this.library.getFieldDescriptor(this.fieldIndex), this.library.getFieldFlags(this.fieldIndex));
            this.display.setCurrent(detailScreen);
         } else if (command == this.addFieldCommand) {
            detailScreen = new DetailScreen(this);
            this.display.setCurrent(detailScreen);
         } else if (command == this.removeFieldCommand) {
            // Removing a field clears atRoot so that a later exit asks to save.
            this.atRoot = false;
            this.library.removeField(this.fieldIndex = this.fieldScreen.getSelectedIndex());
            this.runSaveTask();
         } else if (command == this.exitCommand) {
            this.display.setCurrent(this.mainScreen);
         }
      } else if (displayable == this.listScreen) {
         if (command == this.saveCommand) {
            this.searching = false;
            this.atRoot = true;
            this.listScreen.clearItems();
            this.writeClassAsync(this.classPath);
         } else if (command == this.exitCommand) {
            this.listScreen.clearItems();
            this.searching = false;
            this.display.setCurrent(this.mainScreen);
         } else {
            int[] code;
            if (command == this.openCommand) {
               // Outside search mode the list position is the library index itself.
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               if (this.selectedIndex != -1) {
                  // If readCode returns null nothing happens. Otherwise the decoded text goes to a
                  // DownloadTask, and run() later parses its lines back into code.
                  if ((code = this.library.readCode(this.selectedIndex)) != null) {
                     BookTextReader textReader = new BookTextReader(this.library);
                     String text = textReader.read(code);
                     this.downloadTask = new DownloadTask(this, text);
                  }
               }
            } else if (command == this.exceptionsCommand) {
               this.showCategories();
            } else if (command == this.hexCommand) {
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
            } else if (command == this.removeCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               // Removal works only outside search mode. The list is then reloaded synchronously.
               if (this.selectedIndex != -1 && !this.searching) {
                  this.library.removeMethod(this.selectedIndex);
                  this.atRoot = false;
                  this.runLoadTask();
               }
            } else if (command == this.editCommand) {
               if (!this.searching) {
                  this.selectedIndex = this.listScreen.getSelectedIndex();
               } else {
                  this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
               }

               // Like the removal above, only allowed outside search mode.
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
                  EditScreen editScreen = new EditScreen(this, this.library.getMethodName(this.selectedIndex), this.library.getMethodDescriptor(this.selectedIndex), this.library.getMethodFlags(this.selectedIndex));
                  this.display.setCurrent(editScreen);
                  return;
               }
            }
         }
      } else if (displayable == this.editForm) {
         if (command == this.chooseCommand) {
            // The search text is also kept in AppConfig.inputPath, so the next search form starts
            // with it and saveSettings stores it.
            this.searching = true;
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
         // The confirmation screen sets no select command of its own, so a choice arrives as
         // OptionMenu.defaultSelectCommand.
         if (command == OptionMenu.defaultSelectCommand) {
            if (this.confirmScreen.getSelectedIndex() == 1) {
               this.atRoot = true;
               this.searching = false;
               this.listScreen.clearItems();
               this.writeClassAsync(this.classPath);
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

   /**
    * Lists the categories of the selected method, naming each by library.getClassName(id), or
    * "all" when id is 0 or less. Nothing is shown for a -1 selection, and a null table gives an
    * empty list.
    */
   public final void showCategories() {
      if (!this.searching) {
         this.selectedIndex = this.listScreen.getSelectedIndex();
      } else {
         this.selectedIndex = this.searchIndex.lookup(this.listScreen.getSelectedIndex());
      }

      if (this.selectedIndex != -1) {
          CategoryList categoryList = new CategoryList(this);
         this.exceptionTable = this.library.getCategories(this.selectedIndex);
         if (this.exceptionTable != null) {
            for(int index = 0; index < this.exceptionTable.length; ++index) {
               categoryList.addItem(this.exceptionTable[index].id > 0 ? this.library.getClassName(this.exceptionTable[index].id) : "all");
            }
         }

         this.display.setCurrent(categoryList);
      }

   }

   /**
    * Parses the downloaded lines and stores the result as the code of selectedIndex.
    */
   public final void run() {
       ResponseReader reader = new ResponseReader(this.library);

      try {
         DownloadTask task = this.downloadTask;
         // The lines are flushed before they are read so that pending output is included.
         task.worker.lines.flush();
         StringBuffer text = new StringBuffer();

            // The lines are joined with "\n", and the trim below removes the final newline and any
            // outer whitespace before parsing.
            for(int index = 0; index < task.worker.lines.items.size(); ++index) {
               text.append(task.worker.lines.items.elementAt(index).toString());
               text.append("\n");
            }

         reader.parse(text.toString().trim());
      } catch (IOException e) {
         // On a parse error an alert is shown; getResult() is then null and writeCode keeps the old code.
         this.display.setCurrent(new Alert("", "erorr: " + reader.error, null, AlertType.ERROR));
      }

      this.downloadTask = null;
      // Storing new code counts as a change, so a later exit asks to save.
      this.atRoot = false;
      int[] result = reader.getResult();
      this.library.writeCode(this.selectedIndex, result);
   }

   /**
    * Runs LoadTask on its own thread but joins it, so the caller waits until loading ends.
    * Interruption is ignored.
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

   /**
    * Like runLoadTask, this blocks until SaveTask finishes.
    */
   private void runSaveTask() {
       Thread thread;
      (thread = new Thread(new SaveTask(this))).start();

      try {
         thread.join();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns at once, and FetchTask carries on in the background.
    */
   private void writeClassAsync(String path) {
      (new Thread(new FetchTask(this, path))).start();
   }

   /**
    * Static accessors that let helper classes reach this instance's table and start its blocking
    * tasks.
    */
   static Category[] exceptionTableOf(MainMenu menu) {
      return menu.exceptionTable;
   }

   static void startSaveTask(MainMenu menu) {
      menu.runSaveTask();
   }

   static void startLoadTask(MainMenu menu) {
      menu.runLoadTask();
   }
}

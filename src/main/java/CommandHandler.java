/*
 * A single listener serves every debug-log command and branches on the command's priority. Two of
 * the branches restart through MT.start and one exits through MT.exit. The store listing writes
 * its report into the shared DebugLog.log buffer and then shows it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The debug log's commands, told apart by priority: 0 repair, 1 force start, 2 list the record
 * stores, 3 exit, 4 back to the canvas.
 */
final class CommandHandler implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getPriority()) {
            case 0:
                // Repair drops the settings, so the next start runs with the defaults.
                AppConfig.store.deleteStore();
                MT.start();
                break;
            case 1:
                MT.start();
                break;
            case 2:
                // listRecordStores returns null when no store exists, which the loop test guards
                // against.
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; names != null && i < names.length; ++i) {
                    DebugLog.log.append(names[i]).append(": ");
                    try {
                        // The false argument opens an existing store without creating one. A store
                        // that fails to open adds its exception text in place of its size.
                        RecordStore rs = RecordStore.openRecordStore(names[i], false);
                        DebugLog.log.append(rs.getSize());
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                        DebugLog.log.append(e.toString());
                    }
                    DebugLog.log.append("\n");
                }
                DebugLog.showLog();
                break;
            case 3:
                MT.exit();
                break;
            default:
                // Any other priority returns to the main canvas only once one exists; otherwise
                // the log stays on screen.
                if (MT.mainCanvas != null) {
                    MT.display.setCurrent(MT.mainCanvas);
                }
                break;
        }
    }
}

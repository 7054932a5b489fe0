/*
 * Keeps an in-memory text log of startup and storage steps, appending one fixed line for each
 * numeric event id, and shows the whole log on a Form with five commands handled by a
 * CommandHandler. Ids outside 0 to 16 add nothing. Nothing here clears the static buffer, so it
 * keeps growing across calls.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public final class DebugLog {
	public static StringBuffer log = new StringBuffer();
	public static void logEvent(int eventId) {
		switch (eventId) {
			case 0:
				log.append("start").append("\n");
				break;
			case 1:
				log.append("Load Main").append("\n");
				break;
			case 2:
				log.append("Load BE").append("\n");
				break;
			case 3:
				log.append("OK").append("\n");
				break;
			case 4:
				log.append("Load menu").append("\n");
				break;
			case 5:
				log.append("Load fileList").append("\n");
				break;
			case 6:
				log.append("Load rms").append("\n");
				break;
			case 7:
				log.append("List file").append("\n");
				break;
			case 8:
				log.append("Over Main").append("\n");
				break;
			case 9:
				log.append("Null rms").append("\n");
				break;
			case 10:
				log.append("Load moren").append("\n");
				break;
			case 11:
				log.append("Read BErms").append("\n");
				break;
			case 12:
				log.append("Read MTrms").append("\n");
				break;
			case 13:
				log.append("Read shuqian").append("\n");
				break;
			case 14:
				log.append("Over shuqian").append("\n");
				break;
			case 15:
				log.append("Over rms").append("\n");
				break;
			case 16:
				log.append("Save rms").append("\n");
				break;
		}
	}
	/**
	 * Each call builds a new Form holding the log text as it is at that moment, so events logged
	 * later appear only after another call.
	 */
	public static void showLog() {
		Form form = new Form(null);
		form.addCommand(new Command("Ремонт", Command.OK, 0));
		form.addCommand(new Command("Вынуждение", Command.OK, 1));
		form.addCommand(new Command("RMS", Command.OK, 2));
		form.addCommand(new Command("Выход", Command.OK, 3));
		// The last command is of type EXIT with priority 4, while the first four are OK commands
		// with priorities 0 to 3.
		form.addCommand(new Command("Назад", Command.EXIT, 4));
		form.setCommandListener(new CommandHandler());
		form.append(log.toString());
		MT.display.setCurrent(form);
	}
}

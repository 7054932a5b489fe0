/**
 * The encoding chosen in the main menu; text files are opened with it.
 */
public final class StatusBar {
    /**
     * A charset name used when text files are opened; UTF-8 until the menu changes it.
     */
    public static String encoding = "UTF-8";
}

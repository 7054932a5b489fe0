import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the built-in skins and other resources of the jar, and applies skin files.
 */
public final class SkinLoader {

    public final void select(int n) {
        try {
            AppConfig.parseSettings(new String(readBytes(n), AppConfig.charset));
        } catch (IOException e) {
            // A missing or unreadable skin is only logged, and no settings are parsed.
            DebugLog.log.append(e.toString()).append("\n");
        }
    }

    public final byte[] readBytes(int n) throws IOException {
        // Skin 3 reads "/res/3.mtsk".
        return readResource("/res/" + n + ".mtsk");
    }

    public final byte[] readResource(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource, and it becomes an IOException
        // naming the path.
        if (in == null) {
            throw new IOException(path);
        }
        return FileStore.readAll(in);
    }

    /**
     * Applies a .mtsk file and keeps it as the custom skin, as the skin editor's first row does.
     */
    public final void loadFile(String path) {
        try {
            String text = new String(FileStore.readFile(path), AppConfig.charset);
            AppConfig.parseSettings(text);
            // Like the skin editor's first row: mode 2, menu selection 2, and the text kept as
            // customSkin before saving.
            AppConfig.mode = 2;
            FileBrowserCanvas.mainMenu.items[2].children[0].select(2);
            AppConfig.customSkin = text;
            AppConfig.saveSettings();
        } catch (Exception e) {
            // A read or parse error shows in a message box.
            FileBrowserCanvas.messageBox = new TextPanel(e.toString(), true);
            FileBrowserCanvas.state = 0;
        }
    }
}

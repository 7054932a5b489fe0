/*
 * Tests the image viewer and the skin editor by opening them from the main canvas and sending keys
 * straight to them. Their private fields are read by reflection to check position, scaled size,
 * pixel colours and error state. Setup writes a 400x300 picture whose yellow top-left corner tells
 * rotations apart, a small 50x40 picture, and a text file named like an image. AppConfig's palette
 * and mode are global, so the skin tests begin with menu command 311. After that command the
 * palette values are the ones the tests compare against, and the skin tests also end with it.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The image viewer, the skin editor and .mtsk files, through the real
 * MIDlet's keys.
 */
public class ImageSkinTest {
    /**
     * Reassigned in the restart test, which takes MT.mainCanvas again after MT.start().
     */
    static FileBrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = MT.mainCanvas;
        // Two FIRE presses clear what the first run shows over the panes before any test key is
        // sent.
        Phone.press(canvas, Phone.FIRE, Phone.FIRE);
        // a.png: 400x300 blue with a yellow top-left corner; b.png small; z.png is no image.
        BufferedImage a = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; ++y) {
            for (int x = 0; x < 400; ++x) {
                // Yellow covers only x 0 to 99 and y 0 to 59; every other pixel is blue.
                a.setRGB(x, y, x < 100 && y < 60 ? 0xffff00 : 0x0000ff);
            }
        }
        javax.imageio.ImageIO.write(a, "png", Phone.file("/e/img/a.png"));
        javax.imageio.ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", Phone.file("/e/img/b.png"));
        Phone.write("/e/img/z.png", "not an image");
        canvas.handleMenuCommand(352);
    }

    static BrowseState pane() {
        return FileBrowserCanvas.getActivePane();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so private fields of
        // ImageViewer and SkinEditor are found but inherited ones are not.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The viewer opens on the active pane's selection, and the display change comes later, hence
     * the wait.
     */
    static ImageViewer open(String name) throws Exception {
        pane().directory = "/e/img/";
        pane().reload();
        pane().selectByName(name);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof ImageViewer);
        return (ImageViewer) MT.display.getCurrent();
    }

    static boolean yellow(ImageViewer v, int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(v, "image")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xffffff) == 0xffff00;
    }

    static void size(ImageViewer v, int w, int h) throws Exception {
        Image image = (Image) field(v, "image");
        // Compared as "WxH" text so that a failure prints both dimensions.
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void viewerFitsPansCentresRotatesAndTogglesBackgroundAndInfo() throws Exception {
        ImageViewer v = open("a.png");
        int w = v.getWidth(), h = v.getHeight();
        // Fits to the screen width: for a width of 240, 400x300 becomes 240x180, centred at half
        // the screen size.
        size(v, w, 300 * w / 400);
        assertEquals(w / 2, field(v, "centerX"));
        assertEquals(h / 2, field(v, "centerY"));
        // Key 2 moves centerY down by h/6 and key 4 moves centerX right by w/6; for w=240 that
        // takes centerX from 120 to 160.
        v.keyPressed('2');
        v.keyPressed('4');
        assertEquals(h / 2 + h / 6, field(v, "centerY"));
        assertEquals(w / 2 + w / 6, field(v, "centerX"));
        // Each 6 undoes one 4, so two presses leave centerX at w/2 - w/6; key 5 below puts both
        // centres back in the middle.
        v.keyPressed('6');
        v.keyPressed('6');
        v.keyPressed('8');
        assertEquals(w / 2 - w / 6, field(v, "centerX"));
        v.keyPressed('5');
        assertEquals(w / 2, field(v, "centerX"));
        assertEquals(h / 2, field(v, "centerY"));
        // LEFT turns a quarter counter-clockwise: the sides swap to 300*w/400 by w, and the yellow
        // corner moves to bottom-left.
        v.keyPressed(Phone.LEFT);
        size(v, 300 * w / 400, w);
        assertTrue(yellow(v, 2, w - 3) && !yellow(v, 2, 2));
        // Two RIGHT presses after one LEFT make a net quarter turn clockwise, so the corner moves
        // to the top-right.
        v.keyPressed(Phone.RIGHT);
        v.keyPressed(Phone.RIGHT);
        assertTrue(yellow(v, 300 * w / 400 - 3, 2) && !yellow(v, 2, 2));
        // After key 7 the image is upright and fitted as at first, with yellow back at top-left.
        v.keyPressed('7');
        size(v, w, 300 * w / 400);
        assertTrue(yellow(v, 2, 2));
        // '*' sets a white background and '#' sets it back to black.
        v.keyPressed('*');
        assertEquals(0xffffff, field(v, "bgColor"));
        v.keyPressed('#');
        assertEquals(0, field(v, "bgColor"));
        v.keyPressed('1');
        assertEquals(Boolean.TRUE, field(v, "showInfo"));
        v.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
    }

    @Test
    public void nextAndPreviousWrapAndBackSelectsTheLastShown() throws Exception {
        ImageViewer v = open("a.png");
        boolean left = FileBrowserCanvas.leftPaneActive;
        // Up from the first wraps to the last, a broken file after a big image: its error shows.
        v.keyPressed(Phone.UP);
        assertNotNull(field(v, "imageError"));
        // DOWN wraps from z.png back to a.png and clears the error; the next DOWN shows b.png at
        // its own 50x40 size.
        v.keyPressed(Phone.DOWN);
        assertNull(field(v, "imageError"));
        v.keyPressed(Phone.DOWN);
        size(v, 50, 40);
        v.keyPressed(Phone.SOFT_RIGHT);
        // The key comes up on the panes, which must not take it as a key of their own.
        canvas.keyReleased(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
        // Leaving must not switch the active pane, and must select the last image shown rather
        // than the one first opened.
        assertEquals(left, FileBrowserCanvas.leftPaneActive);
        assertEquals("b.png", pane().getSelectedName());
    }

    @Test
    public void aFileThatIsNoImageShowsItsError() throws Exception {
        ImageViewer v = open("z.png");
        // The message argument is the error text itself, so a failure shows what the viewer
        // reported.
        assertTrue((String) field(v, "imageError"), ((String) field(v, "imageError")).contains("IOException"));
        // The rotate keys have no image to turn while the error shows.
        v.keyPressed(Phone.LEFT);
        v.keyPressed(Phone.RIGHT);
        v.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
    }

    static SkinEditor editor() throws Exception {
        // Menu command 314 opens the editor; it is shown after the call returns, hence the wait.
        canvas.handleMenuCommand(314);
        Phone.waitFor(() -> MT.display.getCurrent() instanceof SkinEditor);
        return (SkinEditor) MT.display.getCurrent();
    }

    @Test
    public void skinEditorEditsAppliesCancelsWritesRevertsDiscardsAndSaves() throws Exception {
        canvas.handleMenuCommand(311);
        int first = AppConfig.palette[0];
        pane().directory = "/e/";
        SkinEditor e = editor();
        // The menu's fire comes up on the editor: no key of its own (row 0 would save and leave).
        e.keyReleased(Phone.FIRE);
        assertEquals(0, AppConfig.mode);
        Phone.press(e, Phone.UP);
        // The absolute row is cursorRow plus scrollOffset; UP from the top row wraps to row 37.
        assertEquals(37, (Integer) field(e, "cursorRow") + (Integer) field(e, "scrollOffset"));
        // Five DOWN presses from row 37 wrap to row 4.
        Phone.press(e, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Row 4 is palette slot 0: 2, 5 and 8 zero the channels, 3 steps red up; fire applies.
        Phone.press(e, Phone.FIRE, '2', '5', '8', Phone.FIRE);
        assertEquals(0, AppConfig.palette[0]);
        // A key let go at once is no held key: red steps once only.
        Phone.press(e, Phone.FIRE);
        e.keyPressed('3');
        e.keyReleased('3');
        // Waits past the 700 ms hold used elsewhere, so any repeat would have changed red by now.
        Thread.sleep(700);
        assertEquals(1, field(e, "red"));
        // SOFT_RIGHT abandons the edit, so slot 0 stays 0.
        Phone.press(e, Phone.SOFT_RIGHT);
        assertEquals(0, AppConfig.palette[0]);
        // SOFT_LEFT applies like FIRE: red was stepped once, giving 0x010000.
        Phone.press(e, Phone.FIRE, '3', Phone.SOFT_LEFT);
        assertEquals(0x010000, AppConfig.palette[0]);
        // Row 2 writes MySkin.mtsk into /e/, the folder the active pane was given above. Its first
        // line is slot 0 in decimal, 65536 = 0x010000, and then a dialog opens.
        Phone.press(e, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(new String(Files.readAllBytes(Phone.file("/e/MySkin.mtsk").toPath())).startsWith("65536\n"));
        assertNotNull(field(e, "dialog"));
        // FIRE closes the dialog; FIRE on row 3 brings back the palette as it was before editing.
        Phone.press(e, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(first, AppConfig.palette[0]);
        // Changes slot 0 again, then FIRE on row 1 (4 minus 3) leaves the editor without keeping
        // the change.
        Phone.press(e, Phone.DOWN, Phone.FIRE, '2', Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
        assertEquals(first, AppConfig.palette[0]);
        e = editor();
        // The reopened editor starts at row 0, so four DOWN presses reach slot 0.
        Phone.press(e, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '8', Phone.FIRE);
        int saved = AppConfig.palette[0];
        assertNotEquals(first, saved);
        // Row 0 saves and leaves: mode becomes 2, and the custom skin text starts with the saved
        // slot 0 in decimal.
        Phone.press(e, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
        assertEquals(2, AppConfig.mode);
        assertTrue(AppConfig.customSkin.startsWith(saved + "\n"));
        canvas.handleMenuCommand(311);
    }

    @Test
    public void aKeyHeldAndLetGoBeforeItsRepeatRunsStopsTheRepeat() throws Exception {
        SkinEditor e = editor();
        // The long press starts a repeat, and the reset right away stands in for the key coming
        // up. The two readings 400 ms apart must match, so no repeat is still moving the cursor.
        e.onLongPress(11);
        e.resetState();
        Thread.sleep(400);
        Object row = field(e, "cursorRow");
        Thread.sleep(400);
        assertEquals(row, field(e, "cursorRow"));
        MT.display.setCurrent(canvas);
        Phone.waitFor(() -> MT.display.getCurrent() == canvas);
    }

    @Test
    public void skinFileAsksAppliesAndStaysTheCustomSkinAfterARestart() throws Exception {
        canvas.handleMenuCommand(311);
        int light = AppConfig.palette[5];
        StringBuffer text = new StringBuffer();
        // Writes 34 values, one per line with no trailing newline, copying the current palette
        // except for slot 5.
        for (int i = 0; i < 34; ++i) {
            text.append(i == 5 ? 0xffcccc : AppConfig.palette[i]).append(i < 33 ? "\n" : "");
        }
        Phone.write("/e/skins/red.mtsk", text.toString());
        pane().directory = "/e/skins/";
        pane().reload();
        pane().selectByName("red.mtsk");
        // FIRE on a .mtsk file asks first, leaving state 1 with a dialog open.
        Phone.press(canvas, Phone.FIRE);
        assertEquals(1, FileBrowserCanvas.state);
        assertNotNull(FileBrowserCanvas.dialog);
        // SOFT_RIGHT declines the question, so the dialog closes and the palette is unchanged.
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertNull(FileBrowserCanvas.dialog);
        assertEquals(light, AppConfig.palette[5]);
        Phone.press(canvas, Phone.FIRE, Phone.FIRE);
        assertEquals(0xffcccc, AppConfig.palette[5]);
        // The menu entry at this path is marked selected once the file is applied.
        assertTrue(FileBrowserCanvas.mainMenu.items[2].children[0].children[2].selected);
        // Runs the MIDlet's start again; mode 2 and the returning colour show the custom skin was
        // kept.
        MT.start();
        Phone.waitFor(() -> MT.display.getCurrent() == MT.mainCanvas);
        canvas = MT.mainCanvas;
        assertEquals(2, AppConfig.mode);
        assertEquals(0xffcccc, AppConfig.palette[5]);
        // After 311 the palette reads light again, and after 313 the kept custom skin is back.
        canvas.handleMenuCommand(311);
        assertEquals(light, AppConfig.palette[5]);
        canvas.handleMenuCommand(313);
        assertEquals(0xffcccc, AppConfig.palette[5]);
        canvas.handleMenuCommand(311);
    }
}

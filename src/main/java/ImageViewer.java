/*
 * Shows the image files of the active browser pane one at a time on a full-screen canvas, reading
 * each from a plain directory or from inside an archive. The constructor filters the pane's
 * entries by extension into imageList and picks a start index. fitToScreen reloads the current
 * image through loadImage and shrinks it when it is larger than the screen. keyPressed pans,
 * pages, rotates, toggles the overlay or the background, and always ends in a repaint. Each
 * successful load starts a thread running run, which clears the caption after a second unless
 * loadToken shows a newer load.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends Canvas implements Runnable {

    /**
     * Reloads from the source before scaling, so scaling always starts from the file's pixels and
     * any earlier rotation is discarded. It only shrinks and keeps the aspect ratio: a 480x320
     * image on a 240x320 screen becomes 240x160, and a 200x640 image takes the second branch and
     * becomes 100x320. The imageError checks matter because a failed load leaves image null.
     */
    private void fitToScreen() {
        loadImage();
        if (imageError == null && imageWidth > AppConfig.screenWidth) {
            int newWidth = AppConfig.screenWidth;
            int newHeight = (imageHeight * newWidth) / imageWidth;
            // A width-limited result can still be too tall, so the height is clamped second and
            // the width is worked out again from it.
            if (newHeight > AppConfig.screenHeight) {
                newHeight = AppConfig.screenHeight;
                newWidth = (imageWidth * newHeight) / imageHeight;
            }
            image = scaleImage(image, newWidth, newHeight);
        } else if (imageError == null && imageHeight > AppConfig.screenHeight) {
            int newHeight = AppConfig.screenHeight;
            int newWidth = (imageWidth * newHeight) / imageHeight;
            image = scaleImage(image, newWidth, newHeight);
        }
    }

    /**
     * Resets the pan point to the canvas centre and clears the old image and error before reading
     * imageList at listIndex. On any failure, including running out of memory in either branch, it
     * stores a message in imageError and returns early. In that case the caption, dimensions and
     * caption timer are left unchanged. imageWidth and imageHeight keep the unscaled size, which
     * the info overlay still shows after scaling or rotation.
     */
    private void loadImage() {
        imageError = null;
        image = null;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        try {
            // A null archive means the pane lists a plain directory; otherwise names are entries
            // inside archiveName.
            if (source.archive == null) {
                InputStream in = null;
                FileConnection conn = null;
                try {
                    conn = FileStore.openConnection(source.directory + imageList.get(listIndex));
                    in = conn.openInputStream();
                    image = Image.createImage(in);
                } catch (IOException e) {
                    imageError = e.toString();
                    return;
                } finally {
                    // Exceptions raised while closing are swallowed, so the image or imageError
                    // set above stands.
                    try {
                        conn.close();
                        in.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                FileStore zip = new FileStore(false);
                try {
                    zip.open(source.directory + source.archiveName);
                    byte[] data = zip.read(source.archivePath + imageList.get(listIndex));
                    zip.close();
                    image = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    imageError = e.toString();
                    return;
                }
            }
        } catch (OutOfMemoryError e) {
            imageError = AppConfig.strings[119];
            return;
        }
        imageCaption = imageList.get(listIndex);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        new Thread(this).start();
    }

    /**
     * Anchor 3 (HCENTER|VCENTER) puts the image centre at centerX/centerY, so panning moves that
     * point; anchor 20 is TOP|LEFT. The caption disappears once run empties imageCaption. Info
     * mode always shows the name and the loaded size on two lines, and an error shows the name and
     * the message instead.
     */
    protected final void paint(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xff0000);
        if (imageError == null) {
            g.drawImage(image, centerX, centerY, 3);
            if (!showInfo) {
                g.drawString(imageCaption, 2, 0, 20);
            } else {
                g.drawString(imageList.get(listIndex), 2, 0, 20);
                g.drawString(imageWidth + "x" + imageHeight, 2, g.getFont().getHeight(), 20);
            }
        } else {
            g.drawString(imageList.get(listIndex), 2, 0, 20);
            g.drawString(imageError, 2, g.getFont().getHeight(), 20);
        }
    }

    /**
     * Pan steps are a sixth of the canvas in each axis; raising centerX moves the image right. Key
     * 9 reloads at full size without fitting.
     */
    protected final void keyPressed(int key) {
        switch (KeyMapper.mapKey(key)) {
            case 1:
                showInfo = !showInfo;
                break;
            case 2:
                centerY += getHeight() / 6;
                break;
            case 4:
                centerX += getWidth() / 6;
                break;
            case 5:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2;
                break;
            case 6:
                centerX -= getWidth() / 6;
                break;
            case 7:
                fitToScreen();
                break;
            case 8:
                centerY -= getHeight() / 6;
                break;
            case 9:
                loadImage();
                break;
            case 10:
                // With one image or none the index stays put, but the image is still reloaded and
                // fitted. Otherwise the index wraps, so stepping back from 0 goes to the last
                // image.
                if (imageList.size() > 1) {
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = imageList.size() - 1;
                    }
                }
                fitToScreen();
                break;
            case 11:
                if (imageList.size() > 1) {
                    listIndex++;
                    if (listIndex >= imageList.size()) {
                        listIndex = 0;
                    }
                }
                fitToScreen();
                break;
            case 12:
                if (image != null) {
                    // rotate counter-clockwise
                    int w = image.getWidth();
                    int h = image.getHeight();
                    int[] rgb = new int[w * h];
                    int[] rotated = new int[w * h];
                    image.getRGB(rgb, 0, w, 0, 0, w, h);
                    image = null;
                    // Source pixel (x, y) goes to row x, column y of a result that is h wide and w
                    // high, read from the mirrored row. With w=3 and h=2, the top-right pixel
                    // (2,0) becomes the top-left one. The old image reference is dropped while the
                    // two pixel arrays are held.
                    for (int y = 0; y < h; y++) {
                        int[] row = copyRow(rgb, y * w, w);
                        for (int x = 0; x < w; x++) {
                            rotated[x * h + y] = row[row.length - 1 - x];
                        }
                    }
                    image = Image.createRGBImage(rotated, h, w, true);
                }
                break;
            case 13:
                if (image != null) {
                    // rotate clockwise
                    int w = image.getWidth();
                    int h = image.getHeight();
                    int[] rgb = new int[w * h];
                    int[] rotated = new int[w * h];
                    image.getRGB(rgb, 0, w, 0, 0, w, h);
                    image = null;
                    // Pixel (x, y) goes to row x, column h-1-y, so with h=2 the top-left pixel
                    // (0,0) ends up at the top right of the h-wide, w-high result.
                    for (int y = 0; y < h; y++) {
                        int[] row = copyRow(rgb, y * w, w);
                        for (int x = 0; x < w; x++) {
                            rotated[x * h + (h - y - 1)] = row[x];
                        }
                    }
                    image = Image.createRGBImage(rotated, h, w, true);
                }
                break;
            case 14:
            case 15:
                bgColor = (bgColor == 0) ? 0xffffff : 0;
                break;
            case 18:
                // Makes the pane select the image being viewed and drops the list and image
                // references, then hands the display to MT.mainCanvas.
                source.selectByName(imageList.get(listIndex));
                image = null;
                imageList = null;
                MT.display.setCurrent(MT.mainCanvas);
                break;
            default:
                break;
        }
        repaint();
    }

    private static int[] copyRow(int[] rgb, int offset, int length) {
        int[] row = new int[length];
        System.arraycopy(rgb, offset, row, 0, length);
        return row;
    }

    // hides the caption after a second unless another image was loaded meanwhile
    public final void run() {
        // Each thread takes the next token. A load made during the sleep starts another thread
        // that increments loadToken again, so only the newest thread clears the caption.
        int token = ++loadToken;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (token == loadToken) {
            imageCaption = "";
            repaint();
        }
    }

    /**
     * Nearest-neighbour resampling: each target pixel reads source pixel (x*w/newWidth,
     * y*h/newHeight), so halving 480 columns to 240 takes every second column. Integer division
     * keeps both indices below w and h.
     */
    private static Image scaleImage(Image source, int newWidth, int newHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] result = new int[newWidth * newHeight];
        int[] rgbData = new int[w * h];
        source.getRGB(rgbData, 0, w, 0, 0, w, h);
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                result[x + y * newWidth] = rgbData[(x * w / newWidth) + (y * h / newHeight) * w];
            }
        }
        return Image.createRGBImage(result, newWidth, newHeight, true);
    }

    private Image image;
    private int centerX;
    private int centerY;
    private int bgColor = 0;
    private BrowseState source;
    private String imageError = null;
    private String imageCaption = "";
    private LineList imageList;
    private int listIndex;
    private int loadToken = 0;
    private boolean showInfo = false;
    private int imageWidth;
    private int imageHeight;

    /**
     * Keeps entries whose extension is listed in AppConfig.imageFilter. When the pane's selected
     * name is reached, listIndex becomes the index of the last image added so far. A selected
     * image therefore maps to itself, and a selected non-image maps to the image before it.
     */
    public ImageViewer() {
        source = FileBrowserCanvas.getActivePane();
        setFullScreenMode(true);
        imageList = new LineList();
        for (int i = 0; i < source.entries.length; i++) {
            if (AppConfig.imageFilter.containsWord(FileStore.getExtension(source.entries[i]))) {
                imageList.add(source.entries[i]);
            }
            if (source.entries[i].equals(source.getSelectedName())) {
                listIndex = imageList.size() - 1;
            }
        }
        fitToScreen();
        MT.display.setCurrent(this);
    }
}

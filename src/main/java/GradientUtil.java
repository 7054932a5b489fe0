/*
 * Draws vertical colour gradients one horizontal line at a time, and builds translucent images.
 * fillGradientRows does the drawing: drawThemeGradient feeds it the steps precomputed by
 * AppConfig.computeColorSteps, while drawGradientBand works out its own steps from three colours.
 * A static block records the pixel value the device actually stores for a fixed colour, so
 * fadeImage can make exactly those pixels transparent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientUtil {
   private static int backgroundArgb; // ARGB baseline for detecting background pixels

   static {
      // Drawing the colour and reading it back gives the value getRGB really returns for it on
      // this device, which may differ from the value that was set.
      Image src = Image.createImage(1, 1);
      Graphics g = src.getGraphics();
      g.setColor(15790320);
      g.fillRect(0, 0, 1, 1);
      int[] rgb = new int[1];
      src.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      backgroundArgb = rgb[0];
   }

   /**
    * Draws bottom-top+1 lines from top to bottom inclusive, adding the steps before each line
    * after the first. If a colour component leaves 0..255, Graphics.setColor throws
    * IllegalArgumentException, and the catch ends the remaining rows.
    */
   private static void fillGradientRows(Graphics g, int left, int top, int right, int bottom, int red, int green, int blue, int stepR, int stepG, int stepB) {
      g.setColor(red, green, blue);
      g.drawLine(left, top, right, top);
      int rows = bottom - top;

      try {
         for(int row = 0; row < rows; ++row) {
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(red, green, blue);
            g.drawLine(left, top + row + 1, right, top + row + 1);
         }
      } catch (Exception ignored) {
      }
   }

   public static void drawGradientBand(Graphics g, int left, int top, int right, int bottom, int colorStart, int colorMid, int colorEnd) {
      int height = bottom - top;
      // With an odd height the upper half gets the extra row. For example, height 9 gives 5 upper
      // rows and 4 lower rows.
      int lowerRows = height / 2;
      int upperRows = height - lowerRows;
      int startR = colorStart >> 16 & 255;
      int midR = colorMid >> 16 & 255;
      int endR = colorEnd >> 16 & 255;
      int startG = colorStart >> 8 & 255;
      int midG = colorMid >> 8 & 255;
      int endG = colorEnd >> 8 & 255;
      int startB = colorStart & 255;
      int midB = colorMid & 255;
      int endB = colorEnd & 255;
      fillGradientRows(g, 0, top, right, top + upperRows, startR, startG, startB, (midR - startR) / upperRows, (midG - startG) / upperRows, (midB - startB) / upperRows);
      fillGradientRows(g, 0, top + upperRows, right, bottom, midR, midG, midB, (endR - midR) / lowerRows, (endG - midG) / lowerRows, (endB - midB) / lowerRows);
   }

   public static void drawThemeGradient(Graphics g, int left, int top, int right, int bottom) {
      fillGradientRows(g, left, top, right, top + AppConfig.halfLineHeight, AppConfig.startRed, AppConfig.startGreen, AppConfig.startBlue, AppConfig.stepRed, AppConfig.stepGreen, AppConfig.stepBlue);
      fillGradientRows(g, left, top + AppConfig.halfLineHeight, right, bottom, AppConfig.endRed, AppConfig.endGreen, AppConfig.endBlue, AppConfig.stepRed2, AppConfig.stepGreen2, AppConfig.stepBlue2);
   }

   private static Image tintPixels(int[] pixels, int alpha, int width, int height) {
      // Replaces the alpha byte of every pixel in place and keeps the RGB bits.
      int alphaBits = alpha << 24;
      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = alphaBits | pixels[i] & 16777215;
      }
      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Builds five images, each 3 pixels wide and filled with palette[6], with alpha 150, 130, 110,
    * 90 and 70. The same pixel array is retinted for each image.
    */
   public static Image[] createButtonImages(int imageHeight) {
      Image base = Image.createImage(3, imageHeight);
      Image[] results = new Image[5];
      Graphics g = base.getGraphics();
      g.setColor(AppConfig.palette[6]);
      g.fillRect(0, 0, 3, imageHeight);
      int width = base.getWidth();
      int height = base.getHeight();
      int[] pixels = new int[width * height];
      base.getRGB(pixels, 0, width, 0, 0, width, height);
      results[0] = tintPixels(pixels, 150, width, height);
      results[1] = tintPixels(pixels, 130, width, height);
      results[2] = tintPixels(pixels, 110, width, height);
      results[3] = tintPixels(pixels, 90, width, height);
      results[4] = tintPixels(pixels, 70, width, height);
      return results;
   }

   /**
    * Adds up the per-character widths in AppConfig.font, so updateFont must have set the font
    * first.
    */
   public static int measureText(String text) {
      int total = 0;
      for(int i = 0; i < text.length(); ++i) {
         total += AppConfig.font.charWidth(text.charAt(i));
      }
      return total;
   }

   public static Image fadeImage(Image source, int level) {
      int w = source.getWidth();
      int h = source.getHeight();
      int[] pixels = new int[w * h];
      source.getRGB(pixels, 0, w, 0, 0, w, h);
      int[] pix = pixels;
      int alphaBits = 180 << 24;
      // Pixels equal to the recorded background value become fully transparent, and all others get
      // alpha 180.
      for(int i = 0; i < pix.length; ++i) {
         if(pix[i] == backgroundArgb) {
            pix[i] = 0;
         } else {
            pix[i] = alphaBits | pix[i] & 16777215;
         }
      }
      return Image.createRGBImage(pix, w, h, true);
   }
}

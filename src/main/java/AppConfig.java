/*
 * Holds the application's settings, layout metrics and colour palette as static state, and
 * persists the settings through a PersistentStore. loadSettings either reads the values back in
 * exactly the order saveSettings writes them, or, when the store cannot be opened, calls
 * resetSettings and then saves those defaults. updateFont derives line and row sizes from fontSize
 * and screenHeight, so screenHeight must be set before it runs. It ends by calling
 * computeColorSteps, which turns palette entries 7, 8 and 9 into the per-row steps that
 * GradientUtil.drawThemeGradient draws with. The selections in FileBrowserCanvas.mainMenu are set
 * to match the loaded or default values.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

public final class AppConfig {
   /**
    * Closes the menu and waits for that repaint to finish before it opens the about panel, then
    * sets state 10 so the canvas treats the panel as the active view.
    */
   public static void showAbout() {
      FileBrowserCanvas.menuOpen = false;
      MT.mainCanvas.repaint();
      // serviceRepaints blocks until the repaint without the menu is done, so the menu is off the
      // screen before the panel replaces it.
      MT.mainCanvas.serviceRepaints();

      // The panel text is a fixed byte prefix, then the version field, then a fixed byte suffix,
      // joined in that order.
      FileBrowserCanvas.messageBox = new TextPanel(new StringBuffer().append(new String(new byte[]{77, 101, 110, 103, 84, 111, 110, 103})).append(version).append(new String(new byte[]{10, 98, 121, 58, 66, 105, 110, 10, 104, 116, 116, 112, 58, 47, 47, 97, 103, 114, 106, 46, 99, 110})).toString());

      MT.mainCanvas.repaint();
      FileBrowserCanvas.state = 10;
   }

   /**
    * Decodes a fixed byte text with charset into the message panel and returns the canvas to state
    * 0.
    */
   public static void showChangeNotice() {
      try {
         FileBrowserCanvas.messageBox = new TextPanel(new String(new byte[]{77, 84, 10, -27, -113, -86, -26, -104, -81, -28, -72, -70, -28, -70, -122, -25, -70, -86, -27, -65, -75, -28, -72, -128, -28, -72, -86, -28, -70, -70, -24, -128, -116, -27, -111, -67, -27, -112, -115, 10, 89, 111, 117, 32, 103, 111, 110, 101, 44, 10, 73, 32, 104, 97, 118, 101, 32, 99, 104, 97, 110, 103, 101, 100, 44, 10, 98, 101, 99, 97, 117, 115, 101, 32, 111, 102, 32, 121, 111, 117, 0}, charset));
      } catch (UnsupportedEncodingException e) {
         // If charset is not supported the error is ignored, and messageBox keeps whatever panel
         // it held before.
         ;
      }

      MT.mainCanvas.repaint();
      FileBrowserCanvas.state = 0;
   }

   /**
    * Each filter starts as a single space followed by the given text. saveSettings trims the text,
    * so the leading space is never stored.
    */
   private static void setFilters(String zipText, String imageText, String txtText) {
      (zipFilter = new StringBox(" ")).append(zipText);
      (imageFilter = new StringBox(" ")).append(imageText);
      (txtFilter = new StringBox(" ")).append(txtText);
      zipFilter.finish();
      imageFilter.finish();
      txtFilter.finish();
   }

   /**
    * fontSize 0 picks the small system font, 1 the medium one, and any other value the large one.
    */
   public static void updateFont() {
      // Keeps the font-size submenu in step with fontSize, including when this runs from
      // loadSettings or resetSettings.
      FileBrowserCanvas.mainMenu.items[2].children[1].select(fontSize);
      if (fontSize == 0) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      } else if (fontSize == 1) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      } else {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      }

      // Worked example: a font height of 15 gives lineHeight 16, halfLineHeight 8, fontHeight 15
      // and rowPitch 20.
      halfLineHeight = (lineHeight = font.getHeight() + 1) / 2;
      fontHeight = font.getHeight();
      rowPitch = lineHeight + 4;
      // With screenHeight 320 and lineHeight 16, lineCount is 320/16-1 = 19 and visibleRows is 18.
      // visibleRows uses lineCount before the check below can lower it.
      OptionMenu.visibleRows = (lineCount = screenHeight / lineHeight - 1) - 1;
      // Continuing the example, 16*19+20 = 324 exceeds 320, so lineCount drops to 18 and the lines
      // plus one extra row fit on the screen.
      if (lineHeight * lineCount + rowPitch > screenHeight) {
         --lineCount;
      }

      // The gradient steps depend on lineHeight and halfLineHeight, so they must be recomputed
      // after every font change.
      computeColorSteps();
   }

   /**
    * encodingIndex 0 gives "UTF-8" and 1 gives the last entry of strings. Any other index throws
    * ArrayIndexOutOfBoundsException.
    */
   public static String getEncodingName() {
      return (new String[]{"UTF-8", strings[strings.length - 1]})[encodingIndex];
   }

   // Per-row colour steps for the upper and lower half of a line gradient.
   public static void computeColorSteps() {
      // The upper half of a line fades from palette[7] to palette[8] over halfLineHeight rows, and
      // the lower half fades from palette[8] to palette[9] over the remaining rows. If either half
      // has zero rows, nothing is changed and the previous steps stay in effect.
      int upperRows = halfLineHeight;
      int lowerRows = lineHeight - halfLineHeight;
      if (upperRows != 0) {
         if (lowerRows != 0) {
            int startR = palette[7] >> 16 & 255;
            int midR = palette[8] >> 16 & 255;
            int endR = palette[9] >> 16 & 255;
            int startG = palette[7] >> 8 & 255;
            int midG = palette[8] >> 8 & 255;
            int endG = palette[9] >> 8 & 255;
            int startB = palette[7] & 255;
            int midB = palette[8] & 255;
            int endB = palette[9] & 255;
            startRed = startR;
            startGreen = startG;
            startBlue = startB;
            // Integer division truncates toward zero. For example, start red 0, middle 100 and 8
            // upper rows give a step of 12, so the upper half ends at 96 rather than 100.
            stepRed = (midR - startR) / upperRows;
            stepGreen = (midG - startG) / upperRows;
            stepBlue = (midB - startB) / upperRows;
            // The lower half starts exactly at the middle colour, so rounding lost in the upper
            // steps does not carry over into it.
            endRed = midR;
            endGreen = midG;
            endBlue = midB;
            stepRed2 = (endR - midR) / lowerRows;
            stepGreen2 = (endG - midG) / lowerRows;
            stepBlue2 = (endB - midB) / lowerRows;
         }
      }
   }

   /**
    * Reads one decimal integer per line into palette. Lines beyond paletteSize are ignored, and a
    * line that is not a number makes Integer.parseInt throw NumberFormatException out of this
    * method.
    */
   public static void parseSettings(String text) {
      LineList lines = new LineList(text, "\n");
      int count = lines.items.size();
      // With fewer lines than paletteSize, MT.loader.select(0) runs first, and then only the first
      // count palette entries are overwritten.
      if (count < paletteSize) {
         MT.loader.select(0);
      }

      if (count > paletteSize) {
         count = paletteSize;
      }

      for(int index = 0; index < count; ++index) {
         palette[index] = Integer.parseInt(lines.get(index));
      }

      // One specific value of entry 13 is swapped for another fixed value before the gradient is
      // recomputed.
      if (palette[13] == 15790320) {
         palette[13] = 15856113;
      }

      computeColorSteps();
   }

   /**
    * Writes the settings in a fixed order that loadSettings reads back field by field. Any change
    * to the order or types here must be made there too, or later values will be read into the
    * wrong fields.
    */
   public static void saveSettings() {      
      store.beginWrite();
      store.writeString(profileName);
      store.writeString(inputPath);
      store.writeString(infoLine1);
      store.writeString(infoLine2);
      store.writeString(infoLine3);
      store.writeString(infoLine4);
      store.writeString(infoLine5);
      store.writeBoolean(cacheEnabled);
      store.writeString(customSkin);
      store.writeInt(mode);
      store.writeString(FileBrowserCanvas.leftPane.directory);
      store.writeString(FileBrowserCanvas.rightPane.directory);
      store.writeString(zipFilter.text.trim());
      store.writeString(imageFilter.text.trim());
      store.writeString(txtFilter.text.trim());
      StringBuffer joined = new StringBuffer();
      if (pathList != null && pathList.items.size() > 0) {
         int count = pathList.items.size();
         for(int index = 0; index < count; ++index) {
            joined.append(pathList.get(index)).append(index == count - 1 ? "" : "*");
         }
      } else {
         // An empty or missing list is stored as "?", which loadSettings replaces with the single
         // default entry strings[85].
         joined.append("?");
      }

      store.writeString(joined.toString());
      store.writeInt(fontSize);
      store.writeInt(encodingIndex);
      store.writeInt(zipEngine);
      store.writeInt(sortOrder);

      // Nothing is committed until every field has been written.
      store.commit();
   }

   /**
    * openStore returning false marks a first run: the defaults are applied and written at once,
    * and needsInit stays true for callers to check. The logEvent calls record how far loading got.
    */
   public static void loadSettings() {
      needsInit = !store.openStore();
      if (needsInit) {
         DebugLog.logEvent(9);
         DebugLog.logEvent(10);
         resetSettings();
         DebugLog.logEvent(16);
         saveSettings();
      } else {
         DebugLog.logEvent(11);
         profileName = store.readString();
         inputPath = store.readString();
         infoLine1 = store.readString();
         infoLine2 = store.readString();
         infoLine3 = store.readString();
         infoLine4 = store.readString();
         infoLine5 = store.readString();
         cacheEnabled = store.readBoolean();
         DebugLog.logEvent(12);
         customSkin = store.readString();
         mode = store.readInt();
         FileBrowserCanvas.leftPane.directory = store.readString();
         FileBrowserCanvas.rightPane.directory = store.readString();
         // Java evaluates the arguments left to right, so the three reads are assigned to the zip,
         // image and txt filters in the order saveSettings wrote them.
         setFilters(store.readString(), store.readString(), store.readString());
         DebugLog.logEvent(13);
         String paths = store.readString();
         // The raw stored path string is also appended to the debug log.
         DebugLog.log.append(paths).append("\n");
         if (!paths.equals("?")) {
            pathList = new LineList(paths, "*");
         } else {
            pathList = new LineList();
            pathList.add(strings[85]);
         }

         fontSize = store.readInt();
         encodingIndex = store.readInt();
         zipEngine = store.readInt();
         sortOrder = store.readInt();
         store.closeReader();
         // mode 0 or 1 selects a built-in loader entry. Any larger mode parses customSkin as
         // palette lines instead.
         if (mode < 2) {
            MT.loader.select(mode);
         } else {
            parseSettings(customSkin);
         }
         // updateFont must run after the palette is settled, because computeColorSteps reads
         // palette entries 7 to 9.
         updateFont();
         FileBrowserCanvas.mainMenu.items[2].children[0].select(mode);
         FileBrowserCanvas.mainMenu.items[2].children[2].select(zipEngine);
         FileBrowserCanvas.mainMenu.items[2].children[3].select(encodingIndex);
         FileBrowserCanvas.mainMenu.items[2].children[4].select(sortOrder);
         StatusBar.encoding = getEncodingName();
      }
   }

   /**
    * Applies the defaults: empty text fields, the large font (fontSize 2), the first encoding,
    * mode and sort order, both panes at "/", and the built-in filter extensions.
    */
   public static void resetSettings() {
      infoLine5 = infoLine4 = infoLine3 = infoLine2 = infoLine1 = inputPath = profileName = "";
      sortOrder = 0;
      zipEngine = 0;
      encodingIndex = 0;
      mode = 0;
      fontSize = 2;
      // The default theme is selected before customSkin is read from it, so custom mode starts
      // from theme 0.
      MT.loader.select(0);
      updateFont();

      try {
         // On a read failure customSkin keeps its previous value, which may be null.
         customSkin = new String(MT.loader.readBytes(0), charset);
      } catch (IOException e) {
         ;
      }

      // The default path list holds only strings[85], the same entry that loadSettings uses for a
      // stored "?".
      pathList = new LineList();
      pathList.add(strings[85]);
      // Each filter is a space-separated list of name endings.
      setFilters(".zip .jar _jar", ".jpg .png .bmp .gif", ".txt .java .jad .mf");
      FileBrowserCanvas.leftPane.directory = "/";
      FileBrowserCanvas.rightPane.directory = "/";
      FileBrowserCanvas.mainMenu.items[2].children[0].select(mode);
      FileBrowserCanvas.mainMenu.items[2].children[2].select(zipEngine);
      FileBrowserCanvas.mainMenu.items[2].children[3].select(encodingIndex);
      FileBrowserCanvas.mainMenu.items[2].children[4].select(sortOrder);
      StatusBar.encoding = getEncodingName();
   }

   /**
    * Any read or decoding error is returned as the exception's text, so callers can show it in
    * place of the help.
    */
   public static String readHelpText() {
      try {
         return new String(MT.loader.readResource("/res/help.txt"), charset);
      } catch (UnsupportedEncodingException e) {
         return e.toString();
      } catch (IOException e) {
         return e.toString();
      }
   }

   private static String version = new String(new char[]{'2', '.', '3'});
   /**
    * paletteSize fixes both the length of palette and the greatest number of lines that
    * parseSettings reads.
    */
   private static int paletteSize = 34;
   public static int[] palette = new int[paletteSize];
   public static StringBox zipFilter;
   public static StringBox imageFilter;
   public static StringBox txtFilter;
   /**
    * Palette text with one integer per line. It is used when mode is 2 or more and is filled from
    * loader entry 0 by resetSettings.
    */
   public static String customSkin;
   /**
    * 0 and 1 select built-in loader entries, and 2 or more selects customSkin.
    */
   public static int mode;
   /**
    * Stored as a single "*"-joined string, and never stored empty (see saveSettings).
    */
   public static LineList pathList;
   public static int fontSize;
   public static int encodingIndex;
   public static int zipEngine;
   public static int sortOrder;
   public static PersistentStore store = new PersistentStore("MT_Bin");
   /**
    * The start* fields are the first colour of the upper half of a line gradient, and the step*
    * fields are added once per row below it.
    */
   public static int startRed;
   public static int startGreen;
   public static int startBlue;
   public static int stepRed;
   public static int stepGreen;
   public static int stepBlue;
   /**
    * The end* fields are the colour at which the lower half starts (palette[8]), and the step*2
    * fields are its per-row increments.
    */
   public static int endRed;
   public static int endGreen;
   public static int endBlue;
   public static int stepRed2;
   public static int stepGreen2;
   public static int stepBlue2;
   /**
    * Set by loadSettings to true when no stored settings existed and the defaults were written.
    */
   public static boolean needsInit = false;
   public static String charset = "UTF-8";
   /**
    * The indexed interface texts. The last entry doubles as the second encoding name in
    * getEncodingName.
    */
   public static String[] strings;
   private static String profileName;
   public static String inputPath;
   public static String infoLine1;
   public static String infoLine2;
   public static String infoLine3;
   public static String infoLine4;
   public static String infoLine5;
   public static boolean cacheEnabled = false;
   public static int screenWidth;
   public static int paneWidth;
   public static int fontHeight;
   public static int contentWidth;
   /**
    * The number of text lines that fit on the screen, as derived in updateFont.
    */
   public static int lineCount;
   public static Font font;
   /**
    * Font height plus one pixel.
    */
   public static int lineHeight;
   /**
    * Four pixels more than lineHeight.
    */
   public static int rowPitch;
   public static int screenHeight;
   public static int halfLineHeight;
   public static int halfScreenHeight;
}

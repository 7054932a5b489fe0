/*
 * Maps MIDP key codes to action numbers: the digit keys give 0 to 9, the negative device codes
 * plus star and pound give 10 to 20, and any other code gives -1.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Turns a raw Canvas key code into the application's action code.
 */
public final class KeyMapper {

    public static int mapKey(int rawKeyCode) {
        if (rawKeyCode >= Canvas.KEY_NUM0 && rawKeyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so key 7 (code 55) gives 7.
            return rawKeyCode - Canvas.KEY_NUM0;
        }
        switch (rawKeyCode) {
            case -1:
                return 10;
            case -2:
                return 11;
            case -3:
                return 12;
            case -4:
                return 13;
            case Canvas.KEY_STAR:
                return 14;
            case Canvas.KEY_POUND:
                return 15;
            case -10:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
            case -5:
                return 19;
            case -8:
                return 20;
            default:
                return -1;
        }
    }
}

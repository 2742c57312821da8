import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's base canvas. It holds the screen size, the font tables that GameFont reads, the key
 * mapping, and the device calls (sound, URLs, title) that Game makes through setMode, setValue,
 * getSetting and setText.
 */
public abstract class Display extends Canvas {
    /**
     * Set once by the constructor. Scaler divides by the design size, so every scaled value is 0
     * until the canvas exists.
     */
    public static int screenWidth;
    public static int screenHeight;

    // Font ids index this array: 0 medium plain, 1 small plain, 2 medium bold
    public static Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    // Per GameFont slot: font id, then colour or -1 to keep the current colour
    public static int[] fontStyles = {0, 0xffffff, 1, 0xffffff, 2, 0xffd700, 0, 0xffffff};
    // Per font id: line gap, then y offset
    public static int[] fontOffsets = {2, 0, 2, 0, 2, 0};
    // Per slot: -1 the default font, 0 a bitmap font, else a system font
    public static int[] fontTypes = {1, 1, 1, 0};
    public static boolean bitmapFontsEnabled = true;
    // Per slot: bitmap font key, then the palette resource merged into its sheet or -1
    public static int[] bitmapFontIds = {-1, -1, -1, -1, -1, -1, 0, 65552};
    // Per bitmap font key: sheet image id, then glyph table id (pak 1, entries 14 and 15)
    public static int[] fontResources = {65550, 65551};
    // Per slot: the font id that measures its text, then that of its bold form
    public static int[] fontIndices = {0, 2, 1, 2, 2, 2, 0, 2};
    // The bitmap font holds capitals only, so every text is upper-cased as it loads
    public static boolean upperCaseStrings = true;
    // Names put in place of %K0, %K1... in the tips
    public static String[] keyNames = {"2", "4", "6", "5", "#"};
    /**
     * Kept so that the static setText can title the canvas. It holds the canvas made last.
     */
    private static Display canvas;

    protected Display() {
        canvas = this;
        // Full screen mode is set first, so getWidth and getHeight return the size without the
        // title area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Bits: 1 up (2), 2 down (8), 4 left (4), 8 right (6), 16 fire (5), 32 '*' or '#', 64 left soft
     * key, 128 right soft key.
     */
    public int mapKeyCode(int keyCode) {
        // Raw codes are checked first, so the soft keys and the number pad map the same on every
        // phone. Only other keys go through the device's game actions.
        switch (keyCode) {
            case -6:
                return 64;
            case -7:
                return 128;
            case KEY_STAR:
            case KEY_POUND:
                return 32;
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }

        // A key not mapped here sets no bit.
        return 0;
    }

    /**
     * Mode 0 allocates the sound players, 1 stops the sound, 2 restarts the looping sound and
     * gives 1 once it plays (or none is due).
     */
    public static int setMode(int mode) {
        if (mode == 0) {
            Game.allocPlayers();
        } else if (mode == 1) {
            Game.stopSound();
        } else if (mode == 2) {
            return Game.isSoundFinished() ? 1 : 0;
        }

        return 0;
    }

    /**
     * Key 3 plays a sound, 5 loads it, 6 unloads it.
     */
    public static void setValue(int key, int value) {
        if (key == 3) {
            Game.playSound(value);
        } else if (key == 5) {
            Game.loadSound(value);
        } else if (key == 6) {
            Game.unloadSound(value);
        }
    }

    /**
     * Setting 8 is the volume, 1 to 10.
     */
    public static int getSetting(int key) {
        return key == 8 ? Game.getVolume() : 0;
    }

    /**
     * Key 0 opens a URL through the MIDlet, 1 titles the canvas.
     */
    public static void setText(int key, String text) {
        // A URL request or title that throws is ignored, and play goes on.
        try {
            if (key == 0) {
                Game.midlet.platformRequest(text);
            } else if (key == 1) {
                canvas.setTitle(text);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills a rectangle with a colour whose top byte is its alpha, so 0x80000000 darkens by half.
     */
    public static void fillRectColor(Graphics g, int argb, int x, int y, int w, int h) {
        // A fully clear colour draws nothing. A zero or negative size also returns before new
        // int[w] is made.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) {
            return;
        }

        // One row is reused for every line, so a 176 x 20 fill needs 176 ints and 20 drawRGB
        // calls.
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }

        for (int j = 0; j < h; ++j) {
            // processAlpha is true, so the top byte blends the row over what is already drawn.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}

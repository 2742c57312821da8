/**
 * Scales sizes and positions from the design screen, 176 x 220, to the real one.
 */
public final class Scaler {
    private static final int DESIGN_WIDTH = 176;
    private static final int DESIGN_HEIGHT = 220;

    public static int scaleX(int size) {
        // Multiplies before dividing to keep precision: 88 on a 240 px screen gives 88 * 240 / 176
        // = 120.
        return size * Display.screenWidth / DESIGN_WIDTH;
    }

    public static int scaleY(int size) {
        return size * Display.screenHeight / DESIGN_HEIGHT;
    }

    public static int scalePositionX(int x) {
        return scaleX(x);
    }

    public static int scalePositionY(int y) {
        return scaleY(y);
    }
}

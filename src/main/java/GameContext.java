import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameContext {
    public static boolean cheatsEnabled;
    public int phase;
    public int mode;
    public Menu pendingAction;
    public int pendingCount;
    public boolean frozen;
    public Vector entities = new Vector();
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int mapHeight;
    public String characterName = "";
    public FrameImage[] statIcons;
    public AnimatedSprite slotSprite;
    public int[][] equippedSlots = {{-1}, {-1}, {-1}};
    public int[][] itemNameIds = new int[3][0];

    public GameContext(Game game, boolean fresh) {
    }

    public void tick(int dt) {
    }

    public void paint(Graphics g) {
    }

    public void showOptions(String[] options) {
    }

    public byte[] saveState() {
        return new byte[0];
    }

    public byte[] getProgress() {
        return new byte[0];
    }

    public void loadState(byte[] data) {
    }

    public static void reset() {
    }

    public static int blendColor(int from, int to, int i, int n) {
        return from;
    }

    public static int scale(int v) {
        return v;
    }

    public static void drawFadeIn(Graphics g, int a, int time, int total, int b, FrameImage image, int x, int y, int w, int h) {
    }

    public int getStatValue(int slot, int i) {
        return 0;
    }

    public int getBonusValue(int slot, int i) {
        return -1;
    }

    public int getTile(int col, int row) {
        return 0;
    }

    public int getTileValue(int cell, int i) {
        return 0;
    }

    public boolean tileHasFlag(int cell, int flag) {
        return true;
    }

    public void removeSprite(MovableSprite sprite) {
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The play scene: a side-on tile map with the hero, coins, moving platforms, shops and an exit.
 * Game ticks and paints it in state 100; it opens its own shop list (mode 4), the pause menu, the
 * level's opening message and the save prompt after a level.
 */
public final class GameContext implements PositionListener {
    /**
     * Lets '*' or '#' toggle the FPS display during play.
     */
    public static boolean cheatsEnabled;
    /**
     * Levels are level0.dat to level1.dat. nextLevel wraps at this count, and it sizes
     * levelSounds.
     */
    private static final int LEVEL_COUNT = 2;
    // Per tile id (0 sky, 1 ground, 2 slope up to the right, 3 slope down to the right, 4 ledge):
    // flag bits (0 passable, 3 a top to land on), column offset to the slope's start, slope
    private static final int[] TILE_FLAGS = {1, 8, 1, 1, 9};
    private static final int[] TILE_OFFSETS = {0, 0, 1, 0, 0};
    private static final int[] TILE_SLOPES = {0, 0, -1, 1, 0};
    /**
     * The index is the sprite type read from the level file. Type 1 has no name.
     */
    private static final String[] SPRITE_NAMES = {"hero", null, "platform", "coin", "shop", "exit"};
    // Per slot (0 boots: run speed, 1 socks: jump speed, 2 charm: coin value and a run speed
    // bonus): the value with nothing worn, then per item its name text, price, stat and bonus
    private static final int[] BASE_STATS = {60, 250, 1};
    private static final int[] BASE_BONUS = {-1, -1, 0};
    private static final int[][] ITEM_PRICES = {{3, 8}, {4, 9}, {5, 10}};
    private static final int[][] ITEM_STATS = {{90, 120}, {290, 340}, {2, 3}};
    private static final int[][] ITEM_BONUS = {{-1, -1}, {-1, -1}, {0, 20}};
    /**
     * Speeds and positions carry 10 fraction bits: posX >> 10 is pixels, and 560 << 10 is 573440.
     */
    private static final int GRAVITY = 560 << 10;
    private static final int FALL_SPEED = 192 << 10;
    private static final int RUN_ACCEL = 600 << 10;
    private static final int PLATFORM_SPEED = 40 << 10;
    private static final int MESSAGE_LINES = 3;
    /**
     * Static, so that reset can unload every level's sound after the scene is gone.
     */
    private static int[] levelSounds = new int[LEVEL_COUNT];

    /**
     * 1 while the message or the shop is open, else 0.
     */
    public int phase;
    public int mode;
    public Menu pendingAction;
    public int pendingCount;
    public boolean frozen;
    public Vector entities = new Vector();
    public int tileWidth;
    public int tileHeight;
    public int mapHeight;
    public String characterName;
    public FrameImage[] statIcons;
    public AnimatedSprite slotSprite;
    /**
     * Per slot, the index of the worn item, or -1 for none. Only element 0 is used.
     */
    public int[][] equippedSlots = {{-1}, {-1}, {-1}};
    public int[][] itemNameIds = {{286, 287}, {288, 289}, {290, 291}};
    private Game game;
    private FrameImage[] tileFrames;
    private byte[] tiles;
    private int columns;
    private int rows;
    private int level;
    private int levelNameId;
    private int money;
    private GameObject hero;
    private int startX;
    private int startY;
    private int cameraX;
    private int cameraY;
    private Menu shop;
    private int shopSlot;

    public GameContext(Game game, boolean fresh) {
        this.game = game;
        MovableSprite.world = this;
        this.characterName = Game.getText(284);
        this.tileFrames = Game.loadSpriteSheet("tiles");
        // The first frame's size is taken as the size of every tile.
        this.tileWidth = this.tileFrames[0].width;
        this.tileHeight = this.tileFrames[0].height;

        // If these fail to load, statIcons and slotSprite stay null.
        try {
            this.statIcons = AnimatedSprite.loadFrames("icons");
            this.slotSprite = new AnimatedSprite("slots");
        } catch (Exception e) {
        }

        // A saved game is loaded by loadState, which Game calls right after this
        if (fresh) {
            this.loadLevel(0);
        }
    }

    /**
     * Level file layout: columns, rows, a tile id per cell row by row, the hero's start, the name
     * and opening message text ids, the music's sound index, then a count of sprites, each a type,
     * a position and an extra value (a platform's run in pixels, a shop's slot). Positions are of
     * a sprite's bottom left corner, so sprites stand on the y given.
     */
    private void loadLevel(int index) {
        this.level = index;
        this.entities.removeAllElements();
        this.shop = null;
        this.mode = 0;

        try {
            DataInputStream dis = new DataInputStream(Game.openResource("level" + index + ".dat"));
            // One unsigned byte each, so a map is at most 255 by 255 tiles.
            this.columns = dis.read();
            this.rows = dis.read();
            // Stored row by row: cell (col, row) is at row * columns + col, as getTile reads it.
            this.tiles = new byte[this.columns * this.rows];
            dis.readFully(this.tiles);
            this.mapHeight = this.rows * this.tileHeight;
            this.startX = dis.readShort();
            this.startY = dis.readShort();
            this.levelNameId = dis.readShort();
            int messageId = dis.readShort();
            // Kept per level so that reset can unload it later.
            levelSounds[index] = dis.read();
            int count = dis.read();

            for (int i = 0; i < count; ++i) {
                int type = dis.read();
                // Java evaluates arguments left to right, so x is read before y. Splitting this
                // call must keep that order.
                GameObject sprite = this.addSprite(type, dis.readShort(), dis.readShort());
                int extra = dis.readShort();
                if (type == 2) {
                    // A platform runs right from its start for extra pixels and back
                    sprite.runLeft = sprite.posX >> 10;
                    sprite.runRight = sprite.runLeft + extra;
                    sprite.targetVelY = 0;
                    sprite.velX = sprite.targetVelX = PLATFORM_SPEED;
                } else if (type == 4) {
                    sprite.spare = extra;
                }
            }

            dis.close();
            // The hero is added last, so it is painted over every other sprite. Phone.hero relies
            // on it being the last element.
            this.hero = this.addSprite(0, this.startX, this.startY);
            this.hero.collideFlags = 7;
            this.hero.gravity = GRAVITY;
            this.hero.targetVelY = FALL_SPEED;
            this.hero.accelX = RUN_ACCEL;
            this.showMessage(Game.getTextWithName(messageId, this.characterName));
        } catch (Exception e) {
        }

        // Loaded before it is played. If the file failed, the index is whatever was stored
        // earlier, or 0.
        Display.setValue(5, levelSounds[index]);
        Display.setValue(3, levelSounds[index]);
    }

    private GameObject addSprite(int type, int x, int y) throws Exception {
        GameObject sprite = new GameObject(new AnimatedSprite(SPRITE_NAMES[type]), type);
        // Anchor 36 is Graphics.BOTTOM | LEFT (32 | 4).
        sprite.setAnchoredPosition(x, y, 36);
        this.entities.addElement(sprite);
        return sprite;
    }

    /**
     * The message is typed out at the top of the screen over play, which holds until it closes.
     */
    private void showMessage(String text) {
        // Slot 3's line height plus 5. The box fits three lines plus the frame edge and the arrow.
        int lineHeight = GameFont.lineHeights[3] + 5;
        this.pendingAction = Menu.createText(text, null, Display.screenWidth, MESSAGE_LINES * lineHeight + Menu.edgeSize + Menu.arrowWidth, 0, 13, false, false);
        // Anchor 1 is HCENTER, so the box is centred at the top edge.
        this.pendingAction.setPosition(Display.screenWidth / 2, 0, 1);
        this.pendingCount = 1;
        this.frozen = true;
    }

    public void tick(int dt) {
        // Only one of these takes input per tick: the message, then the shop, then the pause key,
        // then steering. Opening pause returns before any sprite moves.
        if (this.pendingAction != null) {
            this.pendingAction.update(dt);
            if (this.pendingAction.finished) {
                this.pendingAction = null;
                this.pendingCount = 0;
                this.frozen = false;
            }
        } else if (this.shop != null) {
            this.shop.update(dt);
        } else if (Game.consumeKeyPress(128)) {
            this.showOptions(new String[]{Game.getText(269), Game.getText(10), Game.getText(11), Game.getText(6), Game.getText(7), Game.getText(2)});
            return;
        } else {
            this.steerHero();
        }

        // Sprites move while the message or shop is open. Only the pause branch skips this.
        for (int i = 0; i < this.entities.size(); ++i) {
            ((GameObject) this.entities.elementAt(i)).update(dt);
        }

        // Falling below the map puts the hero back at the level's start
        if ((this.hero.posY >> 10) > this.mapHeight) {
            this.hero.velX = this.hero.velY = 0;
            this.hero.setAnchoredPosition(this.startX, this.startY, 36);
        }

        // Runs backwards and rechecks the size, because meet can remove a coin or load a new
        // level, which shrinks the list.
        for (int i = this.entities.size() - 1; i >= 0 && i < this.entities.size(); --i) {
            GameObject other = (GameObject) this.entities.elementAt(i);
            if (other != this.hero && MovableSprite.flagTable[this.hero.type][other.type] && this.hero.drawable.collidesWith(other.drawable)) {
                this.meet(other);
            }
        }

        // Keys that play did not use this tick are dropped, so a stale fire press cannot open a
        // shop later
        this.phase = this.pendingAction != null || this.shop != null ? 1 : 0;
        if (this.phase == 0) {
            Game.pendingKeys = 0;
        }

        // Clamped to 0 .. map width - screen width. Example: 20 columns of 16 px on a 176 px
        // screen gives 0..144. A map narrower than the screen gives 0.
        this.cameraX = this.clamp(this.hero.drawable.getCenterX() - Display.screenWidth / 2, this.columns * this.tileWidth - Display.screenWidth);
        this.cameraY = this.clamp(this.hero.drawable.getCenterY() - Game.bottomY / 2, this.mapHeight - Game.bottomY);
    }

    private int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private void steerHero() {
        // Boots speed plus the charm bonus: 60 + 0 with nothing worn, and 120 + 20 with boots 1
        // and charm 1.
        int speed = this.getStatValue(0, 0) + this.getBonusValue(2, 0);
        if ((Game.pressedKeys & 4) != 0) {
            // Unary minus binds before the shift: -60 << 10 is -61440.
            this.hero.targetVelX = -speed << 10;
        } else if ((Game.pressedKeys & 8) != 0) {
            this.hero.targetVelX = speed << 10;
        } else {
            this.hero.targetVelX = 0;
        }

        // Up is not consumed, so holding it while blocked sets the jump speed again on every tick.
        if ((Game.pressedKeys & 1) != 0 && this.hero.blocked) {
            this.hero.velY = -this.getStatValue(1, 0) << 10;
        }

        if (cheatsEnabled && Game.consumeKeyPress(32)) {
            Game.showFps ^= 1;
        }
    }

    private void meet(GameObject other) {
        // A coin is worth the charm's stat: 1 with nothing worn, else 2 or 3.
        if (other.type == 3) {
            this.money += this.getStatValue(2, 0);
            this.removeSprite(other);
        } else if (other.type == 4 && Game.consumeKeyPress(16)) {
            this.openShop(other.spare);
        } else if (other.type == 5) {
            this.nextLevel();
        }
    }

    private void openShop(int slot) {
        int count = ITEM_PRICES[slot].length;
        String[] names = new String[count];
        String[] prices = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = Game.getText(this.itemNameIds[slot][i]);
            prices[i] = String.valueOf(ITEM_PRICES[slot][i]);
        }

        this.shopSlot = slot;
        this.shop = Menu.createScoreMenu(this, slot, names, prices, ITEM_STATS[slot], ITEM_BONUS[slot], Display.screenWidth, Game.bottomY * 3 / 4);
        this.shop.setPosition(Display.screenWidth / 2, 0, 1);
        this.shop.active = true;
        this.shop.cancelable = true;
        this.shop.listener = this;
        // Mode 4 while the shop is open. onPositionChanged sets it back to 0.
        this.mode = 4;
    }

    /**
     * Confirm in the shop buys the item under the cursor when the money allows and it is not worn
     * already; back closes the shop.
     */
    public void onPositionChanged(Menu menu, int index, int type) {
        if (type == 64) {
            int price = ITEM_PRICES[this.shopSlot][index];
            // Buying another item for a slot replaces the worn one, with no refund.
            if (this.money >= price && this.equippedSlots[this.shopSlot][0] != index) {
                this.money -= price;
                this.equippedSlots[this.shopSlot][0] = index;
            }
        } else if (type == 128) {
            this.shop = null;
            this.mode = 0;
        }
    }

    /**
     * The next level loads behind a loading tip, then the save prompt shows; after the last level
     * the first comes again.
     */
    private void nextLevel() {
        Game.setTransition(true, true);
        // Level 1 wraps to level 0. loadLevel leaves money and worn items as they are, so both
        // carry over.
        this.loadLevel((this.level + 1) % LEVEL_COUNT);
        Game.setTransition(false);
        Game.upsellMenu = Menu.createTitleMenu(Game.getText(292), new String[]{Game.getText(30), Game.getText(31)}, Display.screenWidth, Game.bottomY, 0, true);
        Game.upsellMenu.cancelable = true;
        Game.upsellMenu.listener = this.game;
        Game.showMenu(Game.upsellMenu);
    }

    public void paint(Graphics g) {
        g.setColor(0x87ceeb);
        g.fillRect(0, 0, Display.screenWidth, Game.bottomY);
        // The camera is in design pixels, and Scaler turns it into screen pixels.
        int offsetX = -Scaler.scalePositionX(this.cameraX);
        int offsetY = -Scaler.scalePositionY(this.cameraY);
        int firstColumn = this.cameraX / this.tileWidth;
        int firstRow = this.cameraY / this.tileHeight;

        // The + 1 also draws the partly shown tile at the far edge.
        for (int row = firstRow; row < this.rows && row <= firstRow + Game.bottomY / this.tileHeight + 1; ++row) {
            for (int col = firstColumn; col < this.columns && col <= firstColumn + Display.screenWidth / this.tileWidth + 1; ++col) {
                int tile = this.getTile(col, row);
                // Sky tiles are skipped, because the fill above already paints them.
                if (tile != 0) {
                    this.tileFrames[tile].draw(g, Scaler.scalePositionX(col * this.tileWidth) + offsetX, Scaler.scalePositionY(row * this.tileHeight) + offsetY);
                }
            }
        }

        for (int i = 0; i < this.entities.size(); ++i) {
            ((GameObject) this.entities.elementAt(i)).paint(g, offsetX, offsetY);
        }

        // The HUD: money on the left, the level's name on the right, the pause key's icon
        Game.saveClip(g);
        int hudHeight = GameFont.lineHeights[1];
        g.setClip(0, 0, Display.screenWidth, hudHeight);
        Display.fillRectColor(g, 0x80000000, 0, 0, Display.screenWidth, hudHeight);
        // Anchor 20 is TOP | LEFT, and 24 below is TOP | RIGHT.
        GameFont.drawText(1, g, "$ " + this.money, 2, 0, 20);
        GameFont.drawText(1, g, Game.getText(this.levelNameId), Display.screenWidth - 2, 0, 24);
        Game.restoreClip(g);
        if (this.pendingAction != null) {
            this.pendingAction.paint(g, 0, 0);
        } else if (this.shop != null) {
            Menu.drawFrame(g, 0, 0, Display.screenWidth, this.shop.height, 0, true);
            this.shop.paint(g, 0, 0);
            Game.drawSoftKeys(g, 3);
        } else if (Game.state == 100) {
            Game.drawSoftKeys(g, 1);
        }
    }

    /**
     * Opens the pause menu with the given entries; the music stops while it shows.
     */
    public void showOptions(String[] options) {
        Display.setMode(1);
        Game.pauseMenu = Menu.createTitleMenu(null, options, Display.screenWidth, Game.bottomY, 0, true);
        Game.pauseMenu.cancelable = true;
        Game.pauseMenu.listener = this.game;
        Game.showMenu(Game.pauseMenu);
    }

    /**
     * The save slot's summary: the level number, the level's name text id and the money.
     */
    public byte[] saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Stored 1-based for the slot summary. Money starts at byte 3 (1 + 2), which
            // Phone.money skips to.
            dos.write(this.level + 1);
            dos.writeShort(this.levelNameId);
            dos.writeInt(this.money);
            dos.close();
        } catch (Exception e) {
        }

        return baos.toByteArray();
    }

    /**
     * What loadState reads back: the level, the money and the item worn in each slot.
     */
    public byte[] getProgress() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Stored 0-based here, unlike in saveState.
            dos.write(this.level);
            dos.writeInt(this.money);
            for (int i = 0; i < 3; ++i) {
                // -1 is written as 0xff, and readByte in loadState gives it back as -1.
                dos.writeByte(this.equippedSlots[i][0]);
            }
            dos.close();
        } catch (Exception e) {
        }

        return baos.toByteArray();
    }

    public void loadState(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            int savedLevel = dis.read();
            this.money = dis.readInt();
            for (int i = 0; i < 3; ++i) {
                this.equippedSlots[i][0] = dis.readByte();
            }
            dis.close();
            // Called last. loadLevel does not reset money or worn items, so the values just read
            // stay.
            this.loadLevel(savedLevel);
        } catch (Exception e) {
        }
    }

    /**
     * Back to the menu: the scene's sprites and level music are dropped.
     */
    public static void reset() {
        Display.setMode(1);
        // Unloads every entry, including one that was never read and is still 0.
        for (int i = 0; i < LEVEL_COUNT; ++i) {
            Display.setValue(6, levelSounds[i]);
        }

        AnimatedSprite.clearCaches();
    }

    /**
     * Each RGB channel moves from from to to, i steps of n.
     */
    public static int blendColor(int from, int to, int i, int n) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            // Integer division truncates toward zero: blendColor(255, 0, 1, 4) gives 255 - 63 =
            // 192. n must not be 0, and bits above 23 are not set.
            color |= (a + (b - a) * i / n) << shift;
        }

        return color;
    }

    public static int scale(int v) {
        return Scaler.scaleX(v);
    }

    /**
     * Draws the image under a cover of the given colour that clears in the given number of steps
     * as time goes from 0 to total.
     */
    public static void drawFadeIn(Graphics g, int color, int time, int total, int steps, FrameImage image, int x, int y, int w, int h) {
        image.draw(g, x, y);
        // Example: with steps 4 and time half of total, step is 2, and the alpha is 255 - 127 =
        // 128. At time == total the alpha is 0 and nothing covers the image.
        int step = time * steps / total;
        // The colour's own top byte must be 0, because it is ORed with the alpha.
        Display.fillRectColor(g, blendColor(255, 0, step, steps) << 24 | color, x, y, w, h);
    }

    public int getStatValue(int slot, int i) {
        int item = this.equippedSlots[slot][i];
        return item == -1 ? BASE_STATS[slot] : ITEM_STATS[slot][item];
    }

    public int getBonusValue(int slot, int i) {
        int item = this.equippedSlots[slot][i];
        return item == -1 ? BASE_BONUS[slot] : ITEM_BONUS[slot][item];
    }

    /**
     * Outside the map the sides are ground and above and below is sky.
     */
    public int getTile(int col, int row) {
        // Above and below the map is open, so the hero can fall out. The sides act as walls.
        if (row < 0 || row >= this.rows) {
            return 0;
        } else if (col < 0 || col >= this.columns) {
            return 1;
        }

        return this.tiles[row * this.columns + col];
    }

    public int getTileValue(int cell, int i) {
        return i == 1 ? TILE_OFFSETS[cell] : i == 2 ? TILE_SLOPES[cell] : 0;
    }

    public boolean tileHasFlag(int cell, int flag) {
        // flag is a bit index: 9 sets bits 0 and 3.
        return (TILE_FLAGS[cell] >> flag & 1) != 0;
    }

    public void removeSprite(MovableSprite sprite) {
        this.entities.removeElement(sprite);
    }
}

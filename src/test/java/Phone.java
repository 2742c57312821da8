import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, and presses its keys as a player
 * would. Game keeps its state in statics, so each test class runs in a JVM of its own.
 */
final class Phone {
    /**
     * Raw key codes sent to the canvas. -6 and -7 match the soft key cases in Display.mapKeyCode.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Game game;
    // URLs the MIDlet asked the phone to open
    static final java.util.List<String> urls = new java.util.ArrayList<>();

    /** Starts Main, with the app properties of the given JAD lines, and waits for the canvas. */
    static void start(String... jadLines) throws Exception {
        // The temporary JAD gives Main the MIDlet-Name and MIDlet-Version it reads.
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        java.io.PrintWriter out = new java.io.PrintWriter(jad, "UTF-8");
        out.println("MIDlet-1: Game, , Main");
        out.println("MIDlet-Name: Game");
        out.println("MIDlet-Version: 1.0.0");
        for (String line : jadLines) {
            out.println(line);
        }
        out.close();
        // The system class loader means the test reads the same statics the MIDlet sets. The
        // in-memory record store leaves no saves between runs.
        final String[] args = {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getAbsolutePath(), "Main"};
        // Started on its own thread, so this thread stays free to wait and press keys.
        new Thread(() -> Headless.main(args)).start();
        // The MIDlet's display is asked for only once the game has made it and shows its first menu
        waitFor("the first menu", () -> Game.state == 10 && Game.currentMenu != null);
        game = (Game) current();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Records each platformRequest URL and returns false instead of opening it. Every other
        // call goes to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, called) -> {
            if (method.getName().equals("platformRequest")) {
                urls.add((String) called[0]);
                return false;
            }
            return method.invoke(host, called);
        }));
        waitFor("the first menu", () -> Game.state == 10 && Game.currentMenu != null);
    }

    static Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(Game.midlet).getCurrent();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 50 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        // Held for 250 ms so the game loop sees the key down for several frames.
        Thread.sleep(250);
        game.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static String text(int index) {
        return Game.langStrings[index];
    }

    /** Waits for a menu that shows the given text as an item, then moves the cursor onto it. */
    static void select(Menu menu, String item) throws Exception {
        waitFor(item, () -> Game.state == 10 && Game.currentMenu == menu);
        // Moves down at most once per item, then checks that the cursor landed on the item.
        for (int i = 0; i < menu.items.length && !menu.items[menu.selectedIndex].equals(item); i++) {
            press(DOWN);
        }
        if (!menu.items[menu.selectedIndex].equals(item)) {
            throw new AssertionError(item + " not in the menu");
        }
    }

    static void choose(String item) throws Exception {
        waitFor("a menu with " + item, () -> Game.state == 10 && Game.currentMenu != null && indexOf(item) >= 0);
        select(Game.currentMenu, item);
        press(FIRE);
    }

    static int indexOf(String item) {
        String[] items = Game.currentMenu.items;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /** From the start: the sound prompt answered, the brand and splash passed, to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        choose(text(sound ? 30 : 31));
        waitFor("the splash", () -> Game.state == 2);
        press(FIRE);
        waitFor("the main menu", () -> Game.state == 10 && indexOf(text(5)) >= 0);
    }

    static GameContext scene() {
        return Game.getScene(game);
    }

    /** The hero is the last sprite a level adds. */
    static GameObject hero() {
        return (GameObject) scene().entities.lastElement();
    }

    /** New game from the main menu, through the loading bar and the opening message, into play. */
    static void newGame() throws Exception {
        choose(text(4));
        waitFor("play", () -> Game.state == 100 && scene() != null && scene().pendingAction != null);
        closeMessage();
    }

    /** Starts the MIDlet and plays a new game, with the game's own loop stopped. */
    static void startPlaying() throws Exception {
        start();
        toMainMenu(false);
        newGame();
        tick(5, 0);
    }

    /** Pages through the level's opening message with fire until it closes. */
    static void closeMessage() throws Exception {
        for (int i = 0; i < 20 && scene().pendingAction != null; i++) {
            press(FIRE);
        }
        waitFor("the message to close", () -> scene().pendingAction == null);
    }

    /** Stops the game's own loop and ticks the scene from here, with the key held down. */
    static void tick(int count, int keyCode) throws Exception {
        // Freezing stops the game's own loop. The 300 ms sleep lets a frame in progress finish
        // before this thread ticks the scene.
        if (!Game.frozen) {
            Game.frozen = true;
            Thread.sleep(300);
        }
        if (keyCode != 0) {
            game.keyPressed(keyCode);
        }
        for (int i = 0; i < count; i++) {
            // Each tick counts as 100 ms.
            scene().tick(100);
        }
        if (keyCode != 0) {
            game.keyReleased(keyCode);
        }
    }

    /** Lets the game's own loop run again. */
    static void run() {
        Game.frozen = false;
    }

    /** The money, as the save slot's summary holds it. */
    static int money() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(scene().saveState()));
        // Skips the level byte and the name id short that saveState writes first.
        in.skipBytes(3);
        return in.readInt();
    }

    static GameObject sprite(int type) {
        for (int i = 0; i < scene().entities.size(); i++) {
            GameObject sprite = (GameObject) scene().entities.elementAt(i);
            if (sprite.type == type) {
                return sprite;
            }
        }
        return null;
    }

    /** Puts the hero standing at x on the floor, or at the given height. */
    static void place(int x, int y) throws Exception {
        GameObject hero = hero();
        hero.velX = hero.velY = 0;
        // Positions carry 10 fraction bits, as in GameContext.
        hero.setPosition(x << 10, y << 10);
    }
}

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It makes the one Game canvas, freezes it while the suite is
 * paused and brings it back through the pause screen.
 */
public final class Main extends MIDlet {
    // Texts of the help, about and more-games dialogs, read from app.dat in this key order
    public static Hashtable appStrings;
    public static final String helpKey = "help";
    public static final String portraitKey = "portrait";
    public static final String infoKey1 = "about";
    public static final String infoKey2 = "version";
    public static final String infoKey3 = "credits";
    public static final String mboxKey = "mbox";
    private Game game;

    protected void startApp() {
        // startApp runs again after every pauseApp. The game is built only the first time.
        if (this.game == null) {
            appStrings = new Hashtable();
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/app.dat"));
                // Reads follow app.dat's order: help, portrait, about, credits, mbox. Version is
                // not in the file.
                appStrings.put(helpKey, dis.readUTF());
                appStrings.put(portraitKey, dis.readUTF());
                appStrings.put(infoKey1, dis.readUTF());
                // A missing or short file leaves the keys from that point on without a value.
                appStrings.put(infoKey3, dis.readUTF());
                appStrings.put(mboxKey, dis.readUTF());
                dis.close();
            } catch (Exception e) {
            }

            // The second part of the about text is the suite's own name and version
            appStrings.put(infoKey2, "\n" + getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version"));
            this.game = new Game(this);
        } else {
            // Back from pauseApp: play goes to the pause screen until a fire key
            Game.frozen = false;
            Game.keyPending = true;
        }
    }

    protected void pauseApp() {
        Game.frozen = true;
    }

    protected void destroyApp(boolean unconditional) {
        Game.stopRunning();
    }
}

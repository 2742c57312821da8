/*
 * Drives the main menu through Phone, one key press at a time. All tests share one running MIDlet
 * and run in name order, so each starts on the main menu and leaves it there for the next. They
 * check the sound entry, the about dialogs, more games, the pause after a hidden screen or a
 * paused MIDlet, and the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs with no app properties set, through Main in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start();
        // Answering no at the sound prompt is what the first test's musicOn false check relies on.
        Phone.toMainMenu(false);
    }

    private static String dialogText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Game.currentMenu.items.length; i++) {
            text.append(Game.currentMenu.items[i]).append(' ');
        }
        // Upper-casing makes the startsWith checks hold whether or not the texts were upper-cased
        // on load.
        return text.toString().toUpperCase();
    }

    private static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void aNoAtTheSoundPromptLeavesMusicOffAndTheSoundEntryTogglesIt() throws Exception {
        assertFalse(Game.musicOn);
        Phone.choose(Phone.text(6));
        Phone.choose(Phone.text(25));
        // The entry's label turns from text 25 to text 26 in place at index 0, so fire on it again
        // toggles back.
        Phone.waitFor("the entry to turn", () -> Phone.indexOf(Phone.text(26)) == 0);
        assertTrue(Game.musicOn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the entry to turn back", () -> Phone.indexOf(Phone.text(25)) == 0);
        assertFalse(Game.musicOn);
        back();
    }

    @Test
    public void bAboutOpensHelpAboutAndCredits() throws Exception {
        Phone.choose(Phone.text(7));
        Phone.choose(Phone.text(15));
        Phone.waitFor("help", () -> Game.currentMenu.type == 0);
        assertTrue(dialogText().startsWith("RUN WITH"));
        back();
        Phone.choose(Phone.text(16));
        Phone.waitFor("about", () -> Game.currentMenu.type == 0);
        // The version comes from the MIDlet-Version line that Phone.start writes into the JAD,
        // which Main appends to the about text.
        assertTrue(dialogText(), dialogText().contains("A SMALL PLATFORM GAME") && dialogText().contains("1.0.0"));
        back();
        Phone.choose(Phone.text(17));
        Phone.waitFor("credits", () -> Game.currentMenu.type == 0);
        assertTrue(dialogText().startsWith("GAME DESIGN"));
        back();
        back();
    }

    @Test
    public void cMoreGamesShowsItsText() throws Exception {
        Phone.choose(Phone.text(8));
        Phone.waitFor("more games", () -> Game.currentMenu.type == 0);
        assertTrue(dialogText().startsWith("FIND MORE GAMES"));
        back();
    }

    @Test
    public void dAHiddenScreenPausesUntilFire() throws Exception {
        Phone.select(Game.currentMenu, Phone.text(4));
        // After hideNotify a down is swallowed and the cursor stays on the first entry until fire
        // frees the keys.
        Phone.game.hideNotify();
        Phone.press(Phone.DOWN);
        assertEquals("keys other than fire are swallowed", 0, Game.currentMenu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.currentMenu.selectedIndex);
    }

    @Test
    public void eAPausedMidletComesBackThroughThePauseScreenToThePauseMenu() throws Exception {
        Phone.newGame();
        Game.midlet.pauseApp();
        assertTrue(Game.frozen);
        // A second startApp finds the game already made, so it unfreezes and sets keyPending,
        // which brings the pause screen, state 4.
        Game.midlet.startApp();
        Phone.waitFor("the pause screen", () -> Game.state == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the pause menu", () -> Game.state == 10 && Game.currentMenu == Game.pauseMenu);
        Phone.choose(Phone.text(2));
        Phone.choose(Phone.text(30));
    }

    @Test
    public void fExitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Phone.choose(Phone.text(9));
        Phone.waitFor("the question", () -> Phone.indexOf(Phone.text(31)) == 1);
        // Fire straight away on the question goes back to the main menu, so the cursor starts on
        // the answer that keeps the game.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.indexOf(Phone.text(4)) == 0);
        Phone.choose(Phone.text(9));
        Phone.choose(Phone.text(30));
        Phone.waitFor("the end", () -> !Game.running);
    }
}

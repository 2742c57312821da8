/*
 * Starts one MIDlet with six properties and checks the job each one turns on: a language read from
 * a named file, the upsell entry and its flashing icon, swapped soft keys, a portrait note in the
 * help, and a cheat key for the frame rate. The tests run in name order on shared state. Each one
 * leaves the menu or play screen where the next one expects it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that app properties turn on, through Main in MicroEmulator with a JAD setting them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertiesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start("ms-multiLang: lang_de.dat", "ms-upSell: 1", "ms-upSellFlash: 1", "ms-skPos: 1",
                "screen-portrait: 1", "Glu-Cheats-Enable: true");
        Phone.toMainMenu(true);
    }

    @Test
    public void aTheNamedLanguageFileIsTheOneShownAndTheUpsellEntryIsSecond() throws Exception {
        assertTrue(Game.musicOn);
        assertArrayEquals(new String[] {"NEUES SPIEL", "VOLLVERSION HOLEN", "LADEN", "TON", "INFO", "MEHR SPIELE", "VERLASSEN"},
                Game.currentMenu.items);
        assertTrue(Game.showGman);
        assertNotNull("the flashing icon", Game.gmanSprite);
        assertTrue(Game.softKeysSwapped);
    }

    @Test
    public void bTheUpsellEntryOpensItsDialog() throws Exception {
        // With ms-upSell at 1, this entry opens a dialog. PickerTest sets it to 2 and gets a URL
        // from the same entry instead.
        Phone.choose(Phone.text(223));
        Phone.waitFor("the dialog", () -> Game.currentMenu.type == 0);
        assertTrue(Game.currentMenu.items[0].startsWith("DIE VOLLVERSION"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void cHelpStartsWithThePortraitNote() throws Exception {
        Phone.choose(Phone.text(7));
        Phone.choose(Phone.text(15));
        Phone.waitFor("help", () -> Game.currentMenu.type == 0);
        assertTrue(Game.currentMenu.items[0].startsWith("This game is made"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void dTheCheatKeyShowsAndHidesTheFrameRate() throws Exception {
        Phone.newGame();
        // # sets showFps to 1 and * sets it back to 0, each within a single tick.
        Phone.tick(1, javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(1, Game.showFps);
        Phone.tick(1, javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals(0, Game.showFps);
    }
}

/*
 * Drives a build whose properties turn on a language picker, a demo mode and URL upsell entries,
 * and checks each step through Game's menu and state fields. The three tests share one started
 * MIDlet and run in name order. Test b starts on the German main menu that a leaves, and c runs
 * after the URLs that b opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The language picker, a demo build and URL upsell, through Main in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickerTest {
    @BeforeClass
    public static void start() throws Exception {
        // With ms-upSell at 2, the text 223 entry opens the buy URL. PropertiesTest sets it to 1
        // and gets a dialog from the same entry.
        Phone.start("ms-multiLang: 1", "ms-demoMode: 2", "ms-demoUrl: http://localhost/full", "ms-upSell: 2",
                "ms-upSellUrl: http://localhost/buy");
    }

    @Test
    public void aThePickerListsTwoLanguagesAndTheChosenOneShows() throws Exception {
        assertArrayEquals(new String[] {"English", "Deutsch"}, Game.currentMenu.items);
        // DOWN then FIRE picks the second language, Deutsch, so the sound prompt's first item is
        // JA.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound prompt", () -> Phone.indexOf("JA") == 0);
        Phone.toMainMenu(false);
        assertArrayEquals(new String[] {"JETZT KAUFEN", "DEMO", "VOLLVERSION HOLEN", "LADEN", "TON", "INFO", "MEHR SPIELE", "VERLASSEN"},
                Game.currentMenu.items);
    }

    @Test
    public void bTheUpsellAndDemoEntriesOpenTheirUrls() throws Exception {
        Phone.choose(Phone.text(223));
        Phone.choose(Phone.text(273));
        // The URLs are recorded in the order they were chosen: buy first, then the full version.
        Phone.waitFor("two URLs", () -> Phone.urls.size() == 2);
        assertEquals("http://localhost/buy", Phone.urls.get(0));
        assertEquals("http://localhost/full", Phone.urls.get(1));
    }

    @Test
    public void cTheDemoShowsItsScreenBeforePlay() throws Exception {
        Phone.choose(Phone.text(222));
        Phone.waitFor("the demo screen", () -> Game.state == 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Game.state == 100);
    }
}

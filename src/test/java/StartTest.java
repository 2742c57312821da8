/*
 * Runs one start from launch through the sound prompt, the brand image (state 5) and the splash
 * (state 2) to the main menu, then checks the menu's six English items and its wrapping selection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheSoundPromptBrandAndSplashToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> Game.state == 10 && Phone.indexOf(Phone.text(30)) == 0);
        assertEquals("ENABLE SOUND?", Phone.text(29));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the brand image", () -> Game.state == 5);
        Phone.waitFor("the splash", () -> Game.state == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Game.state == 10 && Phone.indexOf(Phone.text(4)) == 0);
        assertArrayEquals(new String[] {"NEW GAME", "LOAD", "SOUND", "ABOUT", "MORE GAMES", "EXIT"}, Game.currentMenu.items);
        Phone.press(Phone.DOWN);
        assertEquals(1, Game.currentMenu.selectedIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // UP from index 0 wraps to the last item, so the index goes 1, 0, then 5.
        assertEquals(5, Game.currentMenu.selectedIndex);
    }
}

/*
 * Runs level 1 of a new game and checks the hero on the floor, the hill, a ledge and a moving
 * platform, as well as the pause menu and a listener on an exitable menu. It also checks
 * blendColor and .sg animation timing, which need no scene. NAME_ASCENDING runs aLedge,
 * anExitable, anSg and blendColor first, then the four tests starting with "the". zzQuit runs last
 * because it ends the scene the others use. Positions are fixed point with 10 fraction bits and
 * are read in pixels with >> 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play scene run through Main in MicroEmulator: level 1, its hero and its pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.startPlaying();
    }

    @Test
    public void theHeroRunsBothWaysAndLandsOnTheGround() throws Exception {
        Phone.place(24, 100);
        Phone.tick(20, 0);
        // The floor top is at 168 and the hero's y sits 22 above it: 168 - 22 = 146. The same 22
        // sets the ledge and platform heights below.
        assertEquals("stands on the floor at 168", 146, Phone.hero().posY >> 10);
        Phone.tick(5, Phone.RIGHT);
        assertTrue(Phone.hero().posX >> 10 > 40);
        int x = Phone.hero().posX >> 10;
        Phone.tick(5, Phone.LEFT);
        assertTrue(Phone.hero().posX >> 10 < x);
        Phone.tick(2, Phone.UP);
        assertTrue("jumped", Phone.hero().posY >> 10 < 146);
        Phone.tick(20, 0);
        assertEquals(146, Phone.hero().posY >> 10);
    }

    @Test
    public void theHeroWalksUpAndDownBothSlopesOfTheHill() throws Exception {
        // The hill: a slope up at column 6, a flat top at 7-8 one tile higher, a slope down at 9
        Phone.place(100, 146);
        Phone.tick(2, 0);
        int highest = 146;
        for (int i = 0; i < 30; i++) {
            Phone.tick(1, Phone.RIGHT);
            highest = Math.min(highest, Phone.hero().posY >> 10);
            assertTrue("never sinks into the hill", (Phone.hero().posY >> 10) <= 146);
        }
        // The top is one 24-pixel tile higher: 146 - 24 = 122. The check inside the loop that y
        // never exceeds 146 shows that no step sinks into either slope.
        assertEquals("on the hilltop", 122, highest);
        assertEquals("down the far side", 146, Phone.hero().posY >> 10);
        assertTrue(Phone.hero().posX >> 10 > 240);
        highest = 146;
        for (int i = 0; i < 30; i++) {
            Phone.tick(1, Phone.LEFT);
            highest = Math.min(highest, Phone.hero().posY >> 10);
        }
        assertEquals(122, highest);
        assertEquals(146, Phone.hero().posY >> 10);
        // Standing on the slope up, with the feet sunk two pixels into it
        Phone.place(134, 100);
        Phone.tick(10, 0);
        int onSlope = Phone.hero().posY >> 10;
        assertTrue(onSlope > 122 && onSlope < 146);
        // Set two pixels too deep, the hero must be lifted back to the slope height it settled on
        // within one tick.
        Phone.place(134, onSlope + 2);
        Phone.tick(1, 0);
        assertEquals("back on the slope", onSlope, Phone.hero().posY >> 10);
    }

    @Test
    public void aLedgeIsJumpedThroughFromBelowAndStoodOn() throws Exception {
        // Ledges at row 5 (top 120) over columns 16-18
        Phone.place(17 * 24, 146);
        Phone.tick(1, 0);
        Phone.tick(1, Phone.UP);
        Phone.tick(20, 0);
        // Jumping from below passes through the ledge, and the hero lands with y at 120 - 22 = 98.
        assertEquals("on the ledge", 120 - 22, Phone.hero().posY >> 10);
    }

    @Test
    public void thePlatformCarriesTheHeroAndAFallPutsItBackAtTheStart() throws Exception {
        GameObject platform = Phone.sprite(2);
        Phone.place((platform.posX >> 10) + 10, (platform.posY >> 10) - 30);
        Phone.tick(6, 0);
        assertTrue("rides the platform", Phone.hero().blocked);
        assertEquals((platform.posY >> 10) - 22, Phone.hero().posY >> 10);
        // The hero's pixel offset from the platform must stay within 1 over the next ten ticks.
        int offset = (Phone.hero().posX - platform.posX) >> 10;
        Phone.tick(10, 0);
        assertEquals("carried along", offset, (Phone.hero().posX - platform.posX) >> 10, 1);
        // Off the platform into the pit
        Phone.place(22 * 24, 60);
        // Moving the platform to 26 × 24 = 624 pixels, shifted into fixed point, takes it away
        // from under x 528. The hero then falls into the pit and comes back at x 24.
        platform.setPosition(26 * 24 << 10, platform.posY);
        Phone.tick(30, 0);
        assertEquals("back at the start", 24, Phone.hero().posX >> 10);
    }

    @Test
    public void theRightSoftKeyOpensThePauseMenuAndResumeGoesBack() throws Exception {
        Phone.run();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Game.state == 10 && Game.currentMenu == Game.pauseMenu);
        String[] items = Game.pauseMenu.items;
        assertEquals(6, items.length);
        assertEquals(Phone.text(269), items[0]);
        assertEquals(Phone.text(10), items[1]);
        assertEquals(Phone.text(2), items[5]);
        Phone.press(Phone.FIRE);
        // Resume is the first item. Firing it returns to play with pauseMenu set to null.
        Phone.waitFor("play again without the pause menu", () -> Game.state == 100 && Game.pauseMenu == null);
        Phone.tick(1, 0);
    }

    @Test
    public void anExitableMenuTellsItsListenerThatFireClosedIt() throws Exception {
        Phone.run();
        Menu menu = Menu.createMessageMenu(Phone.text(7), null, Phone.text(292), Display.screenWidth, Game.bottomY, 0, true);
        menu.exitable = true;
        int[] heard = {0};
        menu.listener = (closed, index, key) -> heard[0] = key;
        Game.showMenu(menu);
        Phone.press(Phone.FIRE);
        // The listener records the key it is told closed the menu. 64 is the value expected after
        // FIRE, and the state stays 100, play.
        Phone.waitFor("the listener to hear fire", () -> heard[0] == 64);
        assertEquals(100, Game.state);
    }

    @Test
    public void zzQuitFromThePauseMenuReturnsToTheMainMenu() throws Exception {
        Phone.run();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(Phone.text(2));
        Phone.choose(Phone.text(30));
        Phone.waitFor("the main menu", () -> Game.state == 10 && Phone.indexOf(Phone.text(4)) == 0);
        assertNull(Phone.scene());
    }

    @Test
    public void blendColorMovesEachChannelOnItsOwn() {
        // Each channel moves from the first colour toward the second by t / n. For example, 255 ×
        // 1 / 2 = 127 = 0x7f per channel. A full n / n gives the target, 0 gives the source, and
        // 800 / 800 gives all 255 of blue.
        assertEquals(0x7f7f7f, GameContext.blendColor(0, 0xffffff, 1, 2));
        assertEquals(0x0000ff, GameContext.blendColor(0xff0000, 0x0000ff, 4, 4));
        assertEquals(0x804000, GameContext.blendColor(0x804000, 0, 0, 8));
        assertEquals(0xff, GameContext.blendColor(0, 255, 800, 800));
    }

    @Test
    public void anSgSequencePlaysItsFramesForTheirDurations() throws Exception {
        AnimatedSprite arrow = new AnimatedSprite("arrow");
        assertEquals(2, arrow.sequences.length);
        assertEquals(6, arrow.getWidth());
        AnimatedSprite button = new AnimatedSprite("button");
        button.setSequence(0, 1);
        // Sequence 0 with a repeat count of 1 lasts 600: it has not ended after 599 and ends on
        // the next unit.
        assertEquals(600, button.getSequenceDuration(0));
        button.advance(599);
        assertFalse(button.sequenceEnded);
        button.advance(1);
        assertTrue(button.sequenceEnded);
        button.setSequence(0, 0);
        button.advance(5000);
        assertFalse("a repeat count of 0 loops", button.sequenceEnded);
        AnimatedSprite plain = new AnimatedSprite("gman");
        plain.paint(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics(), 0, 0);
        plain.advance(100);
        assertTrue("a png without .sg is one frame", plain.sequenceEnded);
    }
}

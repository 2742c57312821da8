/*
 * Plays level 1 to its exit, saves into the first slot, tries to overwrite it, then quits and
 * loads it back. Along the way it checks the menus, the slot row and the RecordStore named SW. The
 * tests run in name order on one shared game: a leaves the save prompt open for b, c reads what b
 * wrote, and e loads that save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The next level, the save prompt, and saving and loading games, through Main in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.startPlaying();
    }

    private static void toTheExit() throws Exception {
        GameObject exit = Phone.sprite(5);
        // posX is fixed point with 10 fraction bits, so >> 10 gives whole pixels. A y of 146 is
        // where the hero stands on the floor.
        Phone.place(exit.posX >> 10, 146);
        Phone.tick(1, 0);
        Phone.run();
    }

    @Test
    public void aTheExitLoadsTheNextLevelBehindATipThenOffersToSave() throws Exception {
        // Wearing item 0 in slot group 2 before saving gives e a worn item to see restored.
        Phone.scene().equippedSlots[2][0] = 0;
        toTheExit();
        assertEquals("the second level", (byte) 281, Phone.scene().saveState()[2]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the save prompt", () -> Game.state == 10 && Game.currentMenu == Game.upsellMenu);
        assertEquals(1, Phone.scene().pendingCount);
    }

    @Test
    public void bSavingPutsTheLevelAndMoneyInTheSlotRow() throws Exception {
        Phone.choose(Phone.text(30));
        Phone.waitFor("the slot list", () -> Game.currentMenu.type == 5);
        Menu slots = Game.currentMenu;
        assertEquals(Phone.text(19), slots.columns[0][0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved message", () -> Game.currentMenu.type == 0 && Game.currentMenu.items[0].equals(Phone.text(13)));
        assertEquals("LEVEL 2", slots.columns[0][0]);
        assertEquals(Phone.text(281), slots.columns[1][0]);
        assertEquals("$ 0", slots.columns[2][0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> Game.state == 100);
        Phone.closeMessage();
    }

    @Test
    public void cTheSummaryIsLevelNameAndMoneyAndTheRecordsArePadded() throws Exception {
        byte[] summary = Phone.scene().saveState();
        // 2 is the level. 1 and 25 are the name id 281 split as 1 × 256 + 25, which is why the
        // (byte) 281 checks read 25. The four zero bytes are the money, shown as $ 0.
        assertArrayEquals(new byte[] {2, 1, 25, 0, 0, 0, 0}, summary);
        RecordStore store = RecordStore.openRecordStore("SW", false);
        assertEquals("slots 0 and 1, then the game in slot 2", 3, store.getNumRecords());
        // Record 1 is empty. Record 2 starts with the summary length, 7, and is 3 bytes longer, 10
        // in all. Record 3 equals getProgress.
        assertEquals(0, store.getRecordSize(1));
        assertArrayEquals(Phone.scene().getProgress(), store.getRecord(3));
        byte[] summaries = store.getRecord(2);
        assertEquals(summary.length, summaries[0]);
        assertEquals(summary.length + 3, summaries.length);
        store.closeRecordStore();
    }

    @Test
    public void dSavingOverASlotAsksFirst() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(Phone.text(10));
        Phone.waitFor("the slot list", () -> Game.currentMenu.type == 5);
        Phone.press(Phone.FIRE);
        // Firing on the filled first row asks a two-answer question with the second answer
        // selected. Firing again with that answer leaves the slot list shown again.
        Phone.waitFor("the question", () -> Game.currentMenu.items.length == 2 && Game.currentMenu.selectedIndex == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the slot list again", () -> Game.currentMenu.type == 5);
    }

    @Test
    public void eLoadPutsBackTheLevelMoneyAndWornItemsAndRefusesAnEmptySlot() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(Phone.text(2));
        Phone.choose(Phone.text(30));
        Phone.waitFor("the main menu", () -> Game.state == 10 && Phone.indexOf(Phone.text(4)) == 0);
        Phone.choose(Phone.text(5));
        Phone.waitFor("the slot list", () -> Game.currentMenu.type == 5);
        Menu slots = Game.currentMenu;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // A refused load gives nothing to wait for, so a fixed pause lets the press be handled
        // before the menu is compared.
        Thread.sleep(300);
        assertEquals("an empty slot cannot be loaded", slots, Game.currentMenu);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Game.state == 100 && Phone.scene() != null);
        Phone.waitFor("the saved game", () -> Phone.scene().saveState()[2] == (byte) 281);
        assertEquals(0, Phone.scene().equippedSlots[2][0]);
        // Group 2 wears item 0 as set in a, while group 0 never bought anything and stays -1.
        assertEquals(-1, Phone.scene().equippedSlots[0][0]);
    }
}

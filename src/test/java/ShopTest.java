/*
 * Picks up coins, buys boots from the shop sprite, and checks the money, the worn-item table, the
 * running speed, the status screen, and stat and bonus values. The tests run in name order on one
 * game, so the money carries over: 1 after a, still 1 after b's refused buy, and 4 - 3 = 1 after
 * c. statsAndBonuses sorts after dStatus and puts the worn items back when it is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Coins, the shop and the status screen, through Main in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.startPlaying();
    }

    /**
     * Each pass looks up sprite 3 again because a taken coin leaves entities. The hero is placed 6
     * pixels above the coin, and one tick collects it.
     */
    private static void pickUpCoins(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            GameObject coin = Phone.sprite(3);
            Phone.place(coin.posX >> 10, (coin.posY >> 10) - 6);
            Phone.tick(1, 0);
        }
    }

    /**
     * Returns the pixels covered in 5 ticks of RIGHT from x 300, after 3 idle ticks to land, so
     * runs before and after buying boots can be compared.
     */
    private static int runDistance() throws Exception {
        Phone.place(300, 146);
        Phone.tick(3, 0);
        Phone.tick(5, Phone.RIGHT);
        return (Phone.hero().posX >> 10) - 300;
    }

    @Test
    public void aPickingUpACoinRaisesTheMoneyAndRemovesIt() throws Exception {
        int coins = Phone.scene().entities.size();
        GameObject coin = Phone.sprite(3);
        pickUpCoins(1);
        assertEquals(1, Phone.money());
        assertEquals(coins - 1, Phone.scene().entities.size());
        assertTrue(Phone.scene().entities.indexOf(coin) < 0);
    }

    @Test
    public void bTheShopRefusesWhatTheMoneyCannotPay() throws Exception {
        GameObject shop = Phone.sprite(4);
        Phone.place(shop.posX >> 10, 146);
        Phone.tick(1, Phone.FIRE);
        assertEquals("the shop is open", 4, Phone.scene().mode);
        assertEquals(1, Phone.scene().phase);
        Phone.tick(1, Phone.DOWN);
        Phone.tick(1, Phone.FIRE);
        assertEquals(1, Phone.money());
        // DOWN selects an item that one coin cannot pay for. The money stays 1, and slot group 0
        // still wears nothing (-1).
        assertEquals(-1, Phone.scene().equippedSlots[0][0]);
        Phone.tick(1, Phone.RIGHT_SOFT);
        assertEquals("back closes it", 0, Phone.scene().mode);
    }

    @Test
    public void cTheShopSellsWhatTheMoneyPaysAndTheBootsRunFaster() throws Exception {
        int before = runDistance();
        pickUpCoins(3);
        GameObject shop = Phone.sprite(4);
        Phone.place(shop.posX >> 10, 146);
        Phone.tick(1, Phone.FIRE);
        // The first FIRE opens the shop. The second buys the first item for 3, which raises stat 0
        // to 90.
        Phone.tick(1, Phone.FIRE);
        assertEquals(4 - 3, Phone.money());
        assertEquals(0, Phone.scene().equippedSlots[0][0]);
        assertEquals(90, Phone.scene().getStatValue(0, 0));
        Phone.tick(1, Phone.FIRE);
        assertEquals("the worn item is not sold twice", 1, Phone.money());
        Phone.tick(1, Phone.RIGHT_SOFT);
        assertTrue(runDistance() > before);
    }

    @Test
    public void dStatusShowsTheWornItem() throws Exception {
        Phone.run();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(Phone.text(11));
        Phone.waitFor("the status screen", () -> Game.currentMenu.type == 3);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Display.screenWidth, Display.screenHeight);
        // Painting the status menu into an off-screen image runs its drawing of the worn item's
        // name, text 286.
        Game.currentMenu.paint(screen.getGraphics(), 0, 0);
        assertEquals(286, Phone.scene().itemNameIds[0][Phone.scene().equippedSlots[0][0]]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Game.currentMenu == Game.pauseMenu);
    }

    @Test
    public void statsAndBonusesOfWornAndEmptySlots() {
        GameContext scene = Phone.scene();
        int[] worn = {scene.equippedSlots[0][0], scene.equippedSlots[1][0], scene.equippedSlots[2][0]};
        scene.equippedSlots[1][0] = -1;
        scene.equippedSlots[2][0] = -1;
        // With nothing worn, group 1 gives stat 250 and bonus -1, and group 2 gives stat 1 and
        // bonus 0. Wearing item 1 raises these to 340, 3 and bonus 20.
        assertEquals(250, scene.getStatValue(1, 0));
        assertEquals(-1, scene.getBonusValue(1, 0));
        assertEquals(1, scene.getStatValue(2, 0));
        assertEquals(0, scene.getBonusValue(2, 0));
        scene.equippedSlots[1][0] = 1;
        scene.equippedSlots[2][0] = 1;
        assertEquals(340, scene.getStatValue(1, 0));
        assertEquals(3, scene.getStatValue(2, 0));
        assertEquals(20, scene.getBonusValue(2, 0));
        for (int i = 0; i < 3; i++) {
            scene.equippedSlots[i][0] = worn[i];
        }
    }
}

/*
 * Checks the low-level rules the game's start depends on, in a MIDlet started once with no
 * properties: key codes to input bits, pak and loose resource reads, text wrapping, PNG palette
 * swapping and font widths. No method order is fixed. Each test reads only what Phone.start left,
 * so any order works.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start rests on, checked in the running MIDlet. */
public class ResourceRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Reads four bytes from the given offset as text, to match a file's magic. PNG is checked from
     * offset 1 because byte 0 of the PNG signature is not a letter.
     */
    private static String head(byte[] data, int from) {
        return new String(data, from, 4);
    }

    @Test
    public void keysMapToTheBitsTheGameReads() {
        int[] codes = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT,
                Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1};
        // Each bit matches the code at the same index. Keys 2 and 5 give the same bits as UP (1)
        // and FIRE (16), * and # both give 32, and 1 gives no bit.
        int[] bits = {1, 2, 4, 8, 16, 64, 128, 1, 16, 32, 32, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], bits[i], Phone.game.mapKeyCode(codes[i]));
        }
    }

    @Test
    public void pakEntriesAndLooseResourcesAreRead() throws Exception {
        assertEquals("PNG", head(Game.readPakEntry(65549), 1).substring(0, 3));
        assertEquals("a loose .res loses its 4-byte header", "MThd", head(Game.readPakEntry(5), 0));
        assertNull(Game.readPakEntry(-1));
        assertEquals("PNG", head(Game.readResource("splash.png", false), 1).substring(0, 3));
        InputStream sg = Game.openResource("arrow.sg");
        assertEquals("a loose .sg loses its header too", 1, sg.read());
        assertEquals(5, Game.hudSprites.length);
        assertEquals(12, Game.hudSprites[0].width);
    }

    @Test
    public void textWrapsAtSpacesAndNewlinesAndCutsAWordTooWide() {
        // A width two pixels wider than "ONE TWO" leaves no room for " THREE", so the third word
        // goes to the next line.
        int width = GameFont.measureTextPlain(3, "ONE TWO") + 2;
        assertArrayEquals(new String[] {"ONE TWO", "THREE"}, Game.wrapText("ONE TWO THREE", width, 3));
        assertArrayEquals(new String[] {"ONE", "TWO"}, Game.wrapText("ONE\nTWO", width, 3));
        String[] cut = Game.wrapText("ABCDEFGHIJKLMNOP", GameFont.measureText(3, "ABCD"), 3);
        assertEquals("ABCD", cut[0]);
    }

    @Test
    public void thePaletteChunkIsSwapped() throws Exception {
        byte[] sheet = Game.readPakEntry(65550);
        byte[] palette = Game.readPakEntry(65552);
        byte[] swapped = Game.replacePngPalette(sheet, palette);
        // The sheet's own palette has two colours too, so the size stays
        assertEquals(sheet.length, swapped.length);
        byte[] chunk = new byte[palette.length];
        // A PNG's 8-byte signature plus its IHDR chunk (4 length + 4 type + 13 data + 4 CRC = 25
        // bytes) end at offset 33. The replacement palette chunk, with its length and CRC, is
        // expected to start there.
        System.arraycopy(swapped, 33, chunk, 0, chunk.length);
        assertArrayEquals(palette, chunk);
        assertTrue(Image.createImage(swapped, 0, swapped.length).getWidth() > 0);
    }

    @Test
    public void theMenuFontIsMeasuredByItsGlyphsTheFirstOneToo() {
        assertEquals("the first glyph, '!'", 3, GameFont.measureText(3, "!"));
        assertEquals(7 + 8, GameFont.measureText(3, "AB"));
        assertEquals("lower case falls back to capitals", GameFont.measureText(3, "AB"), GameFont.measureText(3, "ab"));
    }
}

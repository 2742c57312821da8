/*
 * Measures and draws text for four font slots whose settings live in arrays on Display.
 * initMetrics fills each slot's line height, baseline and reference character width from the
 * system fonts. It must run before loadFont, which cuts glyph frames of that line height from a
 * sheet read through Game.readPakEntry. measureText sums bitmap glyph widths when a slot has type
 * 0 and bitmap fonts are enabled, and otherwise asks a system font; drawText always draws with the
 * slot's system font. Slots built from the same font id pair share one glyph array and one
 * character list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameFont {

    /**
     * Per slot, one frame per glyph cut from the sheet, in the same order as the slot's character
     * list; null until loadFont assigns it.
     */
    private static FrameImage[][] glyphs = new FrameImage[4][];
    /**
     * Per slot, the characters the glyphs stand for, which must be sorted ascending for
     * findGlyph's binary search.
     */
    private static char[][] charMaps = new char[4][];
    /**
     * spacing is the gap added after each bitmap glyph; glyphWidth holds twice the reference
     * character width set by initMetrics.
     */
    private static int[]
            spacing = new int[4],
            glyphWidth = new int[4];
    /**
     * Line height per slot: system font height plus the font's y offset and line gap; also the
     * height of every glyph frame.
     */
    public static int[] lineHeights = new int[4];
    /**
     * Distance from the top of a line to its baseline, used by drawText for baseline anchoring.
     */
    private static int[] baselines = new int[4];

    static {
        char[] accentedChars = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
                '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
                '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
                '\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
                '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9',
                '\u00ec', '\u00cc'};
    }

    public static void initMetrics() {
        for (int i = 0; i < 4; i++) {
            // Even entries of fontStyles pick the system font for a slot and odd entries its
            // color; fontOffsets holds a line gap then a y offset per font.
            int fontId = Display.fontStyles[i << 1];
            int lineGap = Display.fontOffsets[fontId << 1];
            int offsetY = Display.fontOffsets[(fontId << 1) + 1];

            lineHeights[i] = Display.fonts[fontId].getHeight() + offsetY + lineGap;
            baselines[i] = Display.fonts[fontId].getBaselinePosition() + offsetY;
            glyphWidth[i] = Display.fonts[fontId].charWidth('\u6211');
            // doubled; measureText uses half of it for spaces and missing glyphs
            glyphWidth[i] = glyphWidth[i] << 1;
        }
    }

    public static void loadFont(int index) {
        // Only slots of type 0 use bitmap glyphs, and only while bitmap fonts are enabled.
        if (!Display.bitmapFontsEnabled || Display.fontTypes[index] != 0) {
            return;
        }

        // A slot that already has glyphs is never reloaded.
        if (glyphs[index] != null) {
            return;
        }

        try {
            int fontKey = Display.bitmapFontIds[index << 1];
            int styleKey = Display.bitmapFontIds[(index << 1) + 1];

            // Reuses the frames and character list of another loaded slot with the same font id
            // and style id; the stream below is still read so that spacing is set for this slot
            // too.
            for (int other = 0; other < 4; ++other) {
                if (glyphs[other] != null && fontKey == Display.bitmapFontIds[other << 1] && styleKey == Display.bitmapFontIds[(other << 1) + 1]) {
                    glyphs[index] = glyphs[other];
                    charMaps[index] = charMaps[other];
                    break;
                }
            }

            // Layout is spacing byte, three skipped bytes, glyph count byte, UTF character list, a
            // width byte per glyph, then x and y shorts per glyph.
            byte[] bs = Game.readPakEntry(Display.fontResources[(fontKey << 1) + 1]);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));

            // Masking with 255 reads the byte as unsigned, 0 to 255.
            spacing[index] = stream.readByte() & 255;
            stream.skipBytes(3);

            int glyphCount = stream.readByte() & 255;
            String charString = stream.readUTF();

            if (charMaps[index] == null) {
                charMaps[index] = charString.toCharArray();
            }

            if (glyphs[index] == null) {
                byte[] glyphWidths = new byte[glyphCount];
                // Two shorts per glyph: its x then its y on the sheet.
                short[] glyphShorts = new short[glyphCount << 1];

                for (int idx = 0; idx < glyphCount; ++idx) {
                    glyphWidths[idx] = stream.readByte();
                }

                for (int idx = 0; idx < glyphCount << 1; ++idx) {
                    glyphShorts[idx] = stream.readShort();
                }

                byte[] imageBytes = Game.readPakEntry(Display.fontResources[fontKey << 1]);
                FrameImage sheet;
                // A style id of -1 uses the sheet as stored; any other id names a pak entry whose
                // bytes go with the sheet to Game.replacePngPalette before the image is built.
                if (styleKey == -1) {
                    sheet = new FrameImage(imageBytes);
                } else {
                    byte[] maskBytes = Game.readPakEntry(styleKey);
                    sheet = new FrameImage(Game.replacePngPalette(imageBytes, maskBytes));
                }

                FrameImage[] frames = new FrameImage[glyphCount];

                for (int glyph = 0; glyph < frames.length; ++glyph) {
                    byte width = glyphWidths[glyph];
                    short srcX = glyphShorts[glyph << 1];
                    short srcY = glyphShorts[(glyph << 1) + 1];
                    // Every frame is lineHeights[index] tall, so initMetrics must run first or the
                    // frames get height zero.
                    frames[glyph] = new FrameImage(sheet, srcX, srcY, width, lineHeights[index]);
                }

                glyphs[index] = frames;
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Binary search that requires the character list sorted ascending; lo starts below the list
     * so that index 0 is reached before the loop stops when mid equals lo.
     */
    private static int findGlyph(int fontIndex, char c) {
        char[] chars = charMaps[fontIndex];
        int lo = -1;
        int hi = chars.length;

        int mid;
        // hi + lo >> 1 means (hi + lo) >> 1, since + binds tighter. For list "ABC" and 'A': mid 1
        // finds 'B', so hi becomes 1, and mid 0 finds 'A'. For '@': after hi becomes 0, mid is -1
        // >> 1 = -1, equal to lo, so -1 is returned. An empty list returns -1 at once.
        while ((mid = hi + lo >> 1) != lo) {
            char current;
            if ((current = chars[mid]) == c) {
                return mid;
            }

            if (current > c) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        return -1;
    }

    public static int measureText(int fontIndex, String text) {
        // Type -1 measures with the platform default font; other non-bitmap slots use the slot's
        // system font, the same font drawText uses.
        if (Display.fontTypes[fontIndex] == -1) {
            return Font.getDefaultFont().stringWidth(text);
        } else if (!Display.bitmapFontsEnabled || Display.fontTypes[fontIndex] != 0) {
            return Display.fonts[Display.fontStyles[fontIndex << 1]].stringWidth(text);
        }

        // Bitmap measuring needs loadFont to have filled this slot. Example with spacing 1 and
        // glyphs 5 and 6 wide: "ab" gives 5+1+6+1 = 13, minus the trailing 1, so 12.
        char[] chars = text.toCharArray();
        int width = 0;
        // Spacing that follows the last glyph, with nothing after it to space from
        int trailingSpacing = 0;

        for (int idx = 0; idx < chars.length; ++idx) {
            char ch;
            if ((ch = chars[idx]) == ' ') {
                width += glyphWidth[fontIndex] >> 1;
                trailingSpacing = 0;
                continue;
            }

            int glyphIdx;
            if (Display.bitmapFontsEnabled) {
                int found;
                if ((found = findGlyph(fontIndex, ch)) != -1) {
                    glyphIdx = found;
                } else {
                    // A character with no glyph falls back to the glyph of its upper-case form;
                    // '?' is looked up as itself.
                    char toUpperCase;
                    if ((toUpperCase = Character.toUpperCase(ch)) != '?') {
                        ch = toUpperCase;
                    }

                    glyphIdx = findGlyph(fontIndex, ch);
                }
            } else {
                glyphIdx = -1;
            }

            if (glyphIdx != -1) {
                width += glyphs[fontIndex][glyphIdx].width + spacing[fontIndex];
                trailingSpacing = spacing[fontIndex];
            } else {
                // A character with no glyph takes the same width as a space.
                width += glyphWidth[fontIndex] >> 1;
                trailingSpacing = 0;
            }
        }

        return width - trailingSpacing;
    }

    public static void drawText(int fontIndex, Graphics g, String text, int x, int y, int flags) {
        if (Display.fontTypes[fontIndex] == -1) {
            return;
        }

        int fontId = Display.fontStyles[fontIndex << 1];
        Font font = Display.fonts[fontId];

        // The flags are Graphics anchor bits. 1 centers and 8 right-aligns horizontally. 32 lifts
        // the text by a line height, then 64 lifts it by the baseline or 2 by half a line, so the
        // final call can anchor top-left (20).
        if ((flags & 1) > 0) {
            x -= font.stringWidth(text) >> 1;
        } else if ((flags & 8) > 0) {
            x -= font.stringWidth(text);
        }

        if ((flags & 32) > 0) {
            y -= lineHeights[fontIndex];
        }

        if ((flags & 64) > 0) {
            y -= baselines[fontIndex];
        } else if ((flags & 2) > 0) {
            y -= lineHeights[fontIndex] >> 1;
        }

        int color;

        // Odd entries of fontStyles hold the slot color; -1 keeps the current color of g.
        if ((color = Display.fontStyles[(fontIndex << 1) + 1]) != -1) {
            g.setColor(color);
        }

        g.setFont(font);
        text.equals(Game.langStrings[262]);

        // Adds the same per-font y offset that initMetrics included in line heights and baselines.
        g.drawString(text, x, y + Display.fontOffsets[(fontId << 1) + 1], 20);
    }

    /**
     * Width from the slot's system font, ignoring the slot type and any bitmap glyphs.
     */
    public static int measureTextPlain(int fontIndex, String text) {
        int fontId = Display.fontStyles[fontIndex << 1];
        return Display.fonts[fontId].stringWidth(text);
    }
}

/*
 * Tests the bitmap font's wrapping and anchored drawing, the sprites' frame timing and placement,
 * the checksum against java.util.zip.CRC32, and the recolouring of a PNG's palette. Drawing tests
 * paint on a 128x128 image filled with 0x123456, and ink then returns the box of every pixel that
 * differs from that colour. Positions are compared through that box, so each check reads where ink
 * landed rather than where a call was told to draw. The font comes from the game once Phone.start
 * has run, and all tests share it.
 */
package app.bubblepop;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** The bitmap font, the sprites and the PNG palette work, on the phone's own images. */
public class DrawingTest {

    private static Font font;

    @BeforeClass
    public static void boot() {
        Phone.start();
        font = GameMIDlet.smallFont;
    }

    private static int width(String text) {
        // With an unlimited width, wrap breaks only at '\n', so the first row's third entry is the
        // whole text's width in pixels.
        return font.measure(text.toCharArray(), Integer.MAX_VALUE)[0][2];
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaksAndInsideLongWords() {
        int a = width("A");
        assertEquals(4 * a + width(" "), width("AA AA"));
        // The box is 4a wide, and "AA AA" is 4a plus a space, so it overflows in the second word.
        // wrap backs up to the space at index 2, giving {0,2,2a} and resuming at 3. The '\n' at 5
        // ends {3,5,2a}, and the last 'A' forms {6,7,a}.
        short[][] lines = font.wrap("AA AA\nA".toCharArray(), 4 * a);
        assertEquals(3, lines.length);
        assertArrayEquals(new short[] {0, 2, (short) (2 * a)}, lines[0]);
        assertArrayEquals(new short[] {3, 5, (short) (2 * a)}, lines[1]);
        assertArrayEquals(new short[] {6, 7, (short) a}, lines[2]);
        // There is no space, so each row breaks before the character that does not fit: {0,2,2a},
        // {2,4,2a}, then {4,5,a}.
        lines = font.wrap("AAAAA".toCharArray(), 2 * a);
        assertEquals(3, lines.length);
        assertArrayEquals(new short[] {4, 5, (short) a}, lines[2]);
        // Empty text ends at once with next = 1 > 0, leaving one empty row.
        assertArrayEquals(new short[] {0, 0, 0}, font.wrap(new char[0], 100)[0]);
        // A character outside the glyph table falls to glyph 0.
        assertEquals("a missing character takes a space", width(" "), width("\u0416"));
    }

    // the box around what was drawn over a plain background: left, top, right, bottom
    private static int[] ink(Image image) {
        // The box starts inverted, so any ink pixel narrows the left and top and widens the right
        // and bottom; a blank image keeps it as it is.
        int[] box = {128, 128, -1, -1};
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only the RGB is compared with the background; i % 128 is the
            // column and i / 128 the row.
            if ((rgb[i] & 0xffffff) != 0x123456) {
                box[0] = Math.min(box[0], i % 128);
                box[1] = Math.min(box[1], i / 128);
                box[2] = Math.max(box[2], i % 128);
                box[3] = Math.max(box[3], i / 128);
            }
        }
        return box;
    }

    private static Image canvas() {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 128, 128);
        return image;
    }

    private static int[] drawString(int anchor) {
        Image image = canvas();
        // drawString passes a zero-size box, so the anchor places the text around the point (64,
        // 60) itself.
        font.drawString(image.getGraphics(), "HI", 64, 60, anchor);
        return ink(image);
    }

    @Test
    public void textIsPlacedByItsAnchor() {
        int w = width("HI");
        int[] leftTop = drawString(Graphics.LEFT | Graphics.TOP);
        int[] rightTop = drawString(Graphics.RIGHT | Graphics.TOP);
        int[] centreBottom = drawString(Graphics.HCENTER | Graphics.BOTTOM);
        assertEquals(64, leftTop[0]);
        // With w = 0, RIGHT shifts the line by 0 - width, so it ends at 64.
        assertEquals(64 - w, rightTop[0]);
        assertEquals(leftTop[1], rightTop[1]);
        // HCENTER shifts by (0 - w) >> 1, and the arithmetic shift rounds down: w = 9 gives -5.
        assertEquals(64 + (-w >> 1), centreBottom[0]);
        // BOTTOM adds h - height = 0 - lineHeight for one line, which lifts the ink by exactly one
        // line height.
        assertEquals(leftTop[1] - font.lineHeight, centreBottom[1]);

        Image image = canvas();
        font.drawText(image.getGraphics(), "HI HI", 0, 0, 128, 100, Graphics.HCENTER | Graphics.VCENTER);
        int[] centred = ink(image);
        // VCENTER moves the single line down by (100 - lineHeight) >> 1; the ink's offset below
        // the glyph top is leftTop[1] - 60.
        assertEquals(leftTop[1] - 60 + (100 - font.lineHeight) / 2, centred[1]);
        assertEquals(128 - width("HI HI") >> 1, centred[0]);
        image = canvas();
        // A box only w + 2 wide splits "HI HI" into two "HI" lines, and RIGHT puts each at 10 + (w
        // + 2) - w = 12.
        font.drawText(image.getGraphics(), "HI HI", 10, 0, w + 2, 100, Graphics.RIGHT | Graphics.TOP);
        int[] twoLines = ink(image);
        assertEquals("right-aligned", 12, twoLines[0]);
        assertEquals("two lines", leftTop[3] - leftTop[1] + font.lineHeight + font.lineSpacing, twoLines[3] - twoLines[1]);
    }

    @Test
    public void spriteFramesFollowTimeAndANonLoopingAnimationEnds() {
        // No palette is given, and the constructor ignores the cache hints.
        Sprite fish = new Sprite(ResourceCache2.getInstance().getBytes("fish.aej"), null, true, 10000);
        Graphics g = canvas().getGraphics();
        assertEquals(30, fish.frameTimes[0]);
        // The first frame lasts 30 × 10 = 300 ms, so 299 ms is still place 0 and 300 ms is place
        // 1.
        assertEquals(0, fish.drawDirected(g, 0, 299, 64, 64, (byte) 0, true));
        assertEquals(1, fish.drawDirected(g, 0, 300, 64, 64, (byte) 0, true));
        // 650 ms is past the animation: looping wraps it with time %= length back into place 0,
        // while a non-looping draw returns -1.
        assertEquals(0, fish.drawDirected(g, 0, 650, 64, 64, (byte) 1, true));
        assertEquals(-1, fish.drawDirected(g, 0, 650, 64, 64, (byte) 0, false));
        assertEquals(1, fish.drawDirected(g, 3, 200, 64, 64, (byte) 0, false));
        assertEquals(-1, fish.drawDirected(g, 3, 300, 64, 64, (byte) 0, false));

        Sprite coin = new Sprite(ResourceCache2.getInstance().getBytes("coin.aej"), null, true, 10000);
        Image image = canvas();
        coin.drawStatic(image.getGraphics(), 0, 20, 30, (byte) 0);
        coin.draw(image.getGraphics(), 0, 0, 80, 90, true);
        int[] drawn = ink(image);
        // Both drawings share one ink box. Its left and top come from the static frame hung at
        // (20, 30), its right and bottom from the frame centred on (80, 90).
        assertEquals("a static frame hangs from its corner", 20, drawn[0]);
        assertEquals(30, drawn[1]);
        assertEquals("an animation is centred", 80 + 5, drawn[2]);
        assertEquals(90 + 5, drawn[3]);

        Sprite explosions = new Sprite(ResourceCache2.getInstance().getBytes("explosions.aej"), null, true, 10000);
        int[] blue = new int[15 * 15];
        int[] red = new int[15 * 15];
        image = canvas();
        explosions.draw(image.getGraphics(), 0, 0, 64, 64, (byte) 0, false);
        // This reads the 15x15 pixels around the centre, since 64 - 7 = 57. The variant selects
        // the row of the strip, variant × frameHeight.
        image.getRGB(blue, 0, 15, 57, 57, 15, 15);
        explosions.variant = 3;
        explosions.draw(image.getGraphics(), 0, 0, 64, 64, (byte) 0, false);
        image.getRGB(red, 0, 15, 57, 57, 15, 15);
        assertFalse("each variant its own colour", java.util.Arrays.equals(blue, red));
    }

    @Test
    public void checksumIsPngsCrc32() {
        // 0xae426082 is the CRC closing every PNG's IEND chunk. The slice check that follows tests
        // that offset and length are honoured, and the seeded Random gives the same bytes on each
        // run.
        assertEquals(0xae426082L, Checksum.compute("IEND".getBytes(), 0, 4));
        byte[] data = new byte[1000];
        new Random(3).nextBytes(data);
        CRC32 crc = new CRC32();
        crc.update(data, 100, 800);
        assertEquals(crc.getValue(), Checksum.compute(data, 100, 800));
    }

    @Test
    public void recolouredBubblesAreValidPngsInTheirPalettesColours() {
        byte[] blue = ResourceCache2.getInstance().getBytes("blueBubble.png");
        short[] shades = GameMIDlet.palettes[0];
        int plte = 8;
        // Chunks are walked from byte 8, past the signature. Each chunk is a length, a type, its
        // data and a CRC, so the next one starts length + 12 bytes on; the walk stops at "PL", the
        // PLTE chunk.
        while (!(blue[plte + 4] == 'P' && blue[plte + 5] == 'L')) {
            plte += 12 + ((blue[plte + 2] & 0xff) << 8 | blue[plte + 3] & 0xff);
        }
        for (int j = 0; j < shades.length; j += 3) {
            // palettes hold RGB triples, and PLTE's entries start 8 bytes into the chunk at 3
            // bytes each.
            int index = GameMIDlet.findPaletteIndex(blue, new short[] {shades[j], shades[j + 1], shades[j + 2]});
            assertEquals("found where it stands", shades[j], blue[plte + 8 + 3 * index] & 0xff);
            assertEquals(shades[j + 2], blue[plte + 8 + 3 * index + 2] & 0xff);
        }
        // as BubbleCanvas.enterScreen makes the red bubble
        short[] red = GameMIDlet.palettes[3];
        short[][] map = new short[shades.length / 3][4];
        for (int j = 0; j < shades.length; j += 3) {
            // Each map row is {palette index, new red, green, blue}, turning the blue shade into
            // the red palette's shade at the same place.
            map[j / 3] = new short[] {GameMIDlet.findPaletteIndex(blue, new short[] {shades[j], shades[j + 1], shades[j + 2]}),
                red[j], red[j + 1], red[j + 2]};
        }
        byte[] png = GameMIDlet.recolor(blue, map);
        int length = (png[plte + 2] & 0xff) << 8 | png[plte + 3] & 0xff;
        CRC32 crc = new CRC32();
        // The CRC covers the type and data, length + 4 bytes from plte + 4. It is read at blue's
        // offset, so recolouring must keep the earlier chunks in place.
        crc.update(png, plte + 4, length + 4);
        int at = plte + 8 + length;
        long stored = (png[at] & 0xffL) << 24 | (png[at + 1] & 0xff) << 16 | (png[at + 2] & 0xff) << 8 | png[at + 3] & 0xff;
        assertEquals(crc.getValue(), stored);
        Image image = Image.createImage(png, 0, png.length);
        int[] middle = new int[1];
        image.getRGB(middle, 0, 1, 4, 5, 1, 1);
        boolean redShade = false;
        for (int j = 0; j < red.length; j += 3) {
            redShade |= (middle[0] & 0xffffff) == (red[j] << 16 | red[j + 1] << 8 | red[j + 2]);
        }
        assertTrue(Integer.toHexString(middle[0]), redShade);
        // blue still holds its first mapped entry's red value, so recolor leaves its input array
        // unchanged.
        assertEquals("the blue bubble itself is untouched", 17, blue[plte + 8 + 3 * map[0][0]]);
    }
}

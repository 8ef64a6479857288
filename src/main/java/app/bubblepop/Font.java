package app.bubblepop;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

import z.CharTable;

/**
 * The game's bitmap font. Its file holds the line height, the line spacing, the glyph count and each
 * glyph's width (bytes, the count a big-endian short), then a PNG strip of the glyphs side by side;
 * glyph i stands for the character z.CharTable.charAt(i).
 * Text is laid out in lines: rows of {first char, end char, width in pixels}.
 */
public final class Font {

    static {
        MultiME.classLoaded("app.bubblepop.Font");
    }

    public int lineHeight;
    public int lineSpacing;
    private char[] chars;
    private short[] glyphX;
    private byte[] widths;
    private Image glyphs;

    public static Font load(final byte[] data) {
        final Font font = new Font();
        font.lineHeight = data[0] & 0xff;
        font.lineSpacing = data[1] & 0xff;
        // The glyph count is a big-endian unsigned short; the header bytes before it are read
        // unsigned.
        final int count = (data[2] & 0xff) << 8 | data[3] & 0xff;
        font.chars = new char[count];
        font.glyphX = new short[count];
        font.widths = new byte[count];
        int x = 0;
        for (int i = 0; i < count; ++i) {
            font.chars[i] = CharTable.charAt(i);
            // Each glyph's x in the strip is the sum of the widths before it. For example, widths
            // 3, 5 and 4 give x values 0, 3 and 8. A short caps the strip at 32767 pixels.
            font.glyphX[i] = (short) x;
            font.widths[i] = data[4 + i];
            x += data[4 + i] & 0xff;
        }
        // The PNG starts after the 4 header bytes and the count width bytes.
        font.glyphs = Image.createImage(data, 4 + count, data.length - 4 - count);
        return font;
    }

    // a character the font lacks is drawn as its first glyph, the space
    private int glyph(final char c) {
        for (int i = 0; i < this.chars.length; ++i) {
            if (this.chars[i] == c) {
                return i;
            }
        }
        return 0;
    }

    private int charWidth(final char c) {
        return this.widths[glyph(c)] & 0xff;
    }

    /**
     * Breaks text into lines at '\n' and, where a line would be wider than width, at its last space
     * (or, in a word wider than width, before the character that does not fit).
     */
    public short[][] wrap(final char[] text, final int width) {
        final Vector rows = new Vector();
        int start = 0;
        while (true) {
            int end = start;
            int lineWidth = 0;
            int space = -1;
            int spaceWidth = 0;
            int next;
            while (true) {
                if (end == text.length || text[end] == '\n') {
                    // Skips the '\n'. At the end of the text, next becomes length + 1, which ends
                    // the outer loop.
                    next = end + 1;
                    break;
                }
                final int w = charWidth(text[end]);
                // end > start makes every line take at least one character, so a glyph wider than
                // width still moves the loop forward.
                if (lineWidth + w > width && end > start) {
                    // The space at the break is dropped: it is not part of this line's width and
                    // does not start the next line.
                    if (text[end] == ' ') {
                        next = end + 1;
                    } else if (space > start) {
                        end = space;
                        lineWidth = spaceWidth;
                        next = space + 1;
                    } else {
                        // The character that does not fit starts the next line.
                        next = end;
                    }
                    break;
                }
                if (text[end] == ' ') {
                    space = end;
                    spaceWidth = lineWidth;
                }
                lineWidth += w;
                ++end;
            }
            // The offsets are stored as shorts, so text over 32767 characters does not fit.
            rows.addElement(new short[] { (short) start, (short) end, (short) lineWidth });
            // Empty text, or text ending in '\n', still adds a final empty row.
            if (next > text.length) {
                break;
            }
            start = next;
        }
        final short[][] lines = new short[rows.size()][];
        rows.copyInto(lines);
        return lines;
    }

    public short[][] measure(final char[] text, final int maxWidth) {
        return wrap(text, maxWidth);
    }

    public void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
        final char[] chars = text.toCharArray();
        // With no width limit, lines break only at '\n'. With w = 0, RIGHT puts a line's right end
        // at x and HCENTER puts its centre at x.
        drawText(g, chars, x, y, 0, 0, anchor, wrap(chars, Integer.MAX_VALUE));
    }

    public void drawText(final Graphics g, final String text, final int x, final int y, final int w, final int h, final int anchor) {
        final char[] chars = text.toCharArray();
        drawText(g, chars, x, y, w, h, anchor, wrap(chars, w));
    }

    /**
     * Draws the lines in the box (x, y, w, h), placed by the anchor's vertical part and each line
     * aligned by its horizontal part.
     */
    public void drawText(final Graphics g, final char[] text, final int x, int y, final int w, final int h, final int anchor, final short[][] lines) {
        // Spacing is counted only between lines. For example, 3 lines of height 10 with spacing 2
        // give 34.
        final int height = lines.length * (this.lineHeight + this.lineSpacing) - this.lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // The shift binds looser than the minus, so this is (h - height) / 2.
            y += h - height >> 1;
        }
        drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    /**
     * Draws count lines from firstLine on, one under the other from y down, each aligned in width
     * by the anchor's horizontal part.
     */
    public void drawLines(final Graphics g, final char[] text, final short[][] lines, final int x, int y, final int width, final int anchor, final int firstLine, final int count) {
        for (int i = firstLine; i < lines.length && i < firstLine + count; ++i) {
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX += width - lines[i][2];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX += width - lines[i][2] >> 1;
            }
            for (int c = lines[i][0]; c < lines[i][1]; ++c) {
                final int glyph = glyph(text[c]);
                final int w = this.widths[glyph] & 0xff;
                g.drawRegion(this.glyphs, this.glyphX[glyph], 0, w, this.lineHeight, 0, lineX, y, Graphics.TOP | Graphics.LEFT);
                lineX += w;
            }
            y += this.lineHeight + this.lineSpacing;
        }
    }
}

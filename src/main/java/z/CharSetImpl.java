package z;

import multime.MultiME;

/**
 * The glyph table of small_withframe_reduced.nfont: printable ASCII, then the letters
 * and marks of the Spanish, German, Italian and French texts.
 */
public final class CharSetImpl implements CharSet {

    static {
        MultiME.classLoaded("z.CharSetImpl");
    }

    private static final String CHARACTERS =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
        + "\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc"
        + "\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc"
        + "\u00bf\u00a1\u00ab\u00bb\u0152\u0153";

    public char charAt(int index) {
        return CHARACTERS.charAt(index);
    }
}

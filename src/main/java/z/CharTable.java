package z;

import multime.MultiME;

/**
 * The characters of the game's bitmap font: charAt(i) is the character that glyph i stands for.
 */
public final class CharTable {
    public static CharSet table;

    static {
        MultiME.classLoaded("z.f");
        // The table is built at class load, and again by staticClinitSuperClone after cleaning set
        // it to null.
        table = new CharSetImpl();
    }

    public static char charAt(int idx) {
        return table.charAt(idx);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.f");
        table = new CharSetImpl();
    }

    public static void staticSuperCleaningRoutine() {
        table = null;
    }

}

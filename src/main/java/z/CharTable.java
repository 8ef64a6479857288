package z;

import multime.MultiME;

public final class CharTable {
    public static CharSet table;

    static {
        MultiME.classLoaded("z.f");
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

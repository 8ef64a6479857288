package app.bubblepop;

import multime.MultiME;

public final class KeyCodeMap extends KeyBase{

    static {
        MultiME.classLoaded("z.p");
    }
    
    // maps the negative device key codes to the game's internal key values
    public final char mapKey(final int keyCode) {
        
        switch(keyCode) {
            
            case -8:	return '\t';
            case -7:	return '\u0001';
            case -6:	return '\0';
            case -5:	return '\u0002';
            case -4:	return '\u0004';
            case -3:	return '\u0003';
            case -2:	return '\u0006';
            case -1:	return '\u0005';
            default:
                return '\b';
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.p");
    }

    public static void staticSuperCleaningRoutine() {}
    
}

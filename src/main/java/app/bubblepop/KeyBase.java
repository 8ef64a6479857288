package app.bubblepop;

import multime.MultiME;

/**
 * Maps a device's key codes to the game's internal key values.
 */
public abstract class KeyBase {

    static {
        MultiME.classLoaded("app.bubblepop.KeyBase");
    }

    public abstract char mapKey(int keyCode);
}

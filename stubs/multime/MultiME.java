/*
 * Stand-in for the MultiME framework's MultiME class (the framework itself can't be had):
 * only the members the game calls, handing each on to plain MIDP.
 */
package multime;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {

    /** Where the game's diagnostics go. */
    public static final PrintStream out = System.out;

    private MultiME() {
    }

    /** Told by every game class when it is loaded; MIDP runs one MIDlet, so there is nothing to track. */
    public static void classLoaded(String className) {
    }

    /** Opens one of the MIDlet's record stores; owner names the calling class. */
    public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    /** A resource of the MIDlet's jar, or null when there is none. */
    public static InputStream getResourceAsStream(Class base, String name, String owner) {
        return base.getResourceAsStream(name);
    }

    public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
        canvas.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
        canvas.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
        canvas.__keyRepeated(keyCode);
    }
}

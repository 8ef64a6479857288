/*
 * Stand-in for the MultiME framework's PublicKeys: the key handlers a canvas opens to the framework,
 * which hands the phone's key events on to them.
 */
package multime.misc;

public interface PublicKeys {

    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}

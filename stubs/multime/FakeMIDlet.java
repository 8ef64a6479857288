/*
 * Stand-in for the MultiME framework's FakeMIDlet: here a real MIDP MIDlet, so that the phone
 * loads the game's MIDlet class directly.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}

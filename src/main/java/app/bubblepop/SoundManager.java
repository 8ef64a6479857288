/*
 * Plays short sounds through MMAPI players kept in twelve static slots, with one singleton holding
 * the enabled flag. load reads a .wav, .amr or .mid resource through ResourceCache2, realizes a
 * Player and returns its slot index. play stops whatever is current and starts the requested slot.
 * currentPlayer tracks the slot believed to be playing, and nowPlaying clears it once that player
 * leaves STARTED.
 */
package app.bubblepop;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class SoundManager {

    private static Player[] players;
    /**
     * Slot type 2 marks a realized Player; a slot with any other value is ignored by play and
     * stopPlayer.
     */
    private static int[] playerTypes;
    private static int playerCount;
    private boolean enabled;
    private static int currentPlayer;
    public static int volume;
    private static SoundManager instance;

	static {
		MultiME.classLoaded("z.i");
		volume = 100;
		currentPlayer = -1;
	}
    
    private SoundManager() {
        this.enabled = true;
        players = new Player[12];
        playerTypes = new int[12];
        // Starts at -1 because load pre-increments it, so the first load gets slot 0.
        playerCount = -1;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final void play(int id, boolean interrupt) {
        if (id >= 12 || id == -1) {
            return;
        }
        if (this.enabled) {
            // With interrupt set, slot index acts as priority, so a lower slot cannot cut off a
            // higher one still playing. For example, asking for slot 3 while slot 7 is started
            // does nothing.
            if (interrupt) {
                nowPlaying();
                if (currentPlayer > id) {
                    return;
                }
            }
            stopPlayer(currentPlayer);
            switch (playerTypes[id]) {
                case 2: {
                    // volume is applied on every start; VolumeControl takes levels from 0 to 100.
                    final VolumeControl volumeControl = (VolumeControl) players[id].getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(volume);
                    }
                    boolean started = false;
                    // start is tried up to five times, and currentPlayer is set only when a start
                    // succeeds.
                    for (int attempt = 0; !started && attempt < 5; ++attempt) {
                        try {
                            players[id].start();
                            currentPlayer = id;
                            started = true;
                        }
                        catch (MediaException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    private static void stopPlayer(final int n) {
        if (n >= 12 || n == -1) {
            return;
        }
        switch (playerTypes[n]) {
            case 2: {
                boolean stopped = false;
                while (!stopped) {
                    try {
                        players[n].stop();
                        stopped = true;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
        // Clears currentPlayer even when n was not the current slot.
        currentPlayer = -1;
    }

    public static int load(final String name) {
        // Every call uses up a slot index, failing calls included, so the indices returned follow
        // call order.
        ++playerCount;
        if (name == null) {
            return -1;
        }
        if (playerCount == 12) {
            return -1;
        }
        // The MIME type comes from the lowercased text after the last dot. "pop.WAV" gives ".wav"
        // and then "audio/wav", while ".mid" maps to "audio/midi".
        final String extension = name.substring(name.lastIndexOf('.')).toLowerCase();
        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
            final byte[] data = ResourceCache2.getInstance().getBytes(name);
            if (data != null) {
                try {
                    final Player player = Manager.createPlayer(new ByteArrayInputStream(data), extension.equals(".mid") ? "audio/midi" : new StringBuffer().append("audio/").append(extension.substring(1)).toString());
                    player.realize();
                    players[playerCount] = player;
                    playerTypes[playerCount] = 2;
                    return playerCount;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return -1;
    }

    public static int nowPlaying() {
        if (currentPlayer != -1) {
            switch (playerTypes[currentPlayer]) {
                case 2: {
                    // A sound that has finished, or was stopped elsewhere, no longer counts as
                    // playing.
                    if (players[currentPlayer].getState() != Player.STARTED) {
                        currentPlayer = -1;
                        break;
                    }
                    break;
                }
            }
        }
        return currentPlayer;
    }

    public final void stopAll() {
        for (int i = 0; i <= playerCount; ++i) {
            stopPlayer(i);
        }
    }

    /**
     * Repeats the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.i");
        volume = 100;
        currentPlayer = -1;
    }

    /**
     * Closes every player and drops the singleton, so the next getInstance builds fresh slot
     * arrays.
     */
    public static void staticSuperCleaningRoutine() {
        for (int i = 0; players != null && i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        instance = null;
        volume = 0;
        players = null;
        playerTypes = null;
        playerCount = 0;
        currentPlayer = 0;
    }

}

package app.bubblepop;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class SoundManager {

    private static Player[] players;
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
            if (interrupt) {
                isPlaying();
                if (currentPlayer > id) {
                    return;
                }
            }
            stopPlayer(currentPlayer);
            switch (playerTypes[id]) {
                case 2: {
                    final VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl)((Controllable)players[id]).getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(volume);
                    }
                    boolean b;
                    int n;
                    for (b = false, n = 0; !b && n < 5; ++n) {
                        try {
                            players[id].start();
                            currentPlayer = id;
                            b = true;
                            System.currentTimeMillis();
                        }
                        catch (MediaException ex) {
                            ((Throwable)ex).printStackTrace();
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
        currentPlayer = -1;
    }

    public static int load(final String s) {
        ++playerCount;
        if (s == null) {
            return -1;
        }
        if (playerCount == 12) {
            return -1;
        }
        final String substring;
        if ((substring = s.substring(s.lastIndexOf(46)).toLowerCase()).equals(".wav") || substring.equals(".amr") || substring.equals(".mid")) {
            final byte[] value;
            if ((value = ResourceCache2.getInstance().getBytes(s)) != null) {
                try {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(value);
                    final Player player;
                    (player = Manager.createPlayer(byteArrayInputStream, substring.equals(".mid") ? "audio/midi" : new StringBuffer().append("audio/").append(substring.substring(1)).toString())).realize();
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

    public static int isPlaying() {
        if (currentPlayer != -1) {
            switch (playerTypes[currentPlayer]) {
                case 2: {
                    if (players[currentPlayer].getState() != 400) {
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

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.i");
        volume = 100;
        currentPlayer = -1;
    }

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

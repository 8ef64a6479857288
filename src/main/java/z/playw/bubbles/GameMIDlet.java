/*
 * Entry point of the game: the constructor takes the display, runs initGame synchronously, then
 * starts a thread whose run() hands control to the canvas loop and quits the MIDlet when that loop
 * returns. initGame preloads every packed resource, sets up Config, restores the player name and
 * saved progress, loads the language and high-score strings, and builds and shows the canvas. The
 * static helpers split text resources into lines and read or patch the PLTE chunk of PNG data.
 * staticClinitSuperClone re-runs the static field setup and staticSuperCleaningRoutine nulls part
 * of it, so both must be kept in step with the field initialisers.
 */
package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import app.bubblepop.Checksum;
import app.bubblepop.CharSplitter;
import app.bubblepop.Config;
import app.bubblepop.BubbleCanvas;
import app.bubblepop.Font;
import app.bubblepop.LevelGame;
import app.bubblepop.ResourceCache2;

/**
 * Here we do some generic processing when the MIDlet is launched.
 *
 */
public class GameMIDlet extends FakeMIDlet implements Runnable {

    static {
        MultiME.classLoaded("z.playw.bubbles.GameMIDlet");
    }
    
    /**
     * Each row holds 21 values, seven groups of three. staticClinitSuperClone rebuilds the same
     * table by hand, so an edit here must be repeated there.
     */
    public static short[][] palettes =
    new short[][] {
        { 17, 61, 118, 27, 121, 241, 31, 141, 255, 61, 156, 255, 161, 207, 255, 211, 232, 255, 255, 255, 255 },// blue0
        { 23, 82, 1, 41, 149, 1, 49, 179, 1, 57, 206, 1, 130, 255, 83, 196, 255, 174, 255, 255, 255 }, // green0
        { 102, 4, 98, 186, 16, 179, 234, 26, 232, 255, 60, 247, 255, 160, 251, 255, 211, 253, 255, 255, 255 }, // magenta0
        { 126, 1, 16, 195, 2, 26, 232, 2, 30, 255, 0, 32, 253, 115, 132, 253, 166, 176, 255, 255, 255 }, // red0

        { 96, 59, 2, 152, 93, 1, 182, 112, 1, 209, 128, 1, 255, 190, 89, 255, 225, 177, 255, 255, 255 }, // orange0
        { 117, 116, 7, 149, 147, 9, 193, 191, 15, 224, 222, 27, 254, 252, 52, 254, 255, 141, 255, 255, 255 }, // yellow0
        { 60, 60, 60, 97, 97, 97, 111, 111, 111, 138, 138, 138, 149, 149, 149, 186, 185, 185, 221, 221, 221 } // grey0

    };

    /**
     * Seeded from the clock, and reseeded the same way in staticClinitSuperClone.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public FakeDisplay display;
    public static BubbleCanvas 	gameCanvas; // display object used by GameMIDlet
    public Thread gameThread;
    public static String[] langStrings;
    public static String[]  highScores;
    public static StringBuffer playerName 	= new StringBuffer("");

    /**
     * String concatenation turns a missing property, which getAppProperty reports as null, into "
     * null" rather than failing.
     */
    public String versionTag 	= " " + this.getAppProperty( "MIDlet-Version" );

    /**
     * Runs during class initialisation, so ResourceCache2.getInstance reads the resource indexes
     * before the constructor or initGame runs.
     */
    public static Font smallFont 	= Font.load(ResourceCache2.getInstance().getBytes("small_withframe_reduced.nfont"));
    public static Font currentFont 	= smallFont;
    
    /**
     * Load the previously entered player name.
     */
    public static boolean loadPlayerName() {
        // Clearing first means any failure below leaves the name empty rather than holding stale
        // text.
        playerName.delete(0, playerName.length());
        RecordStore records 		= null;
        try {
            // Passing false means the store is not created; if it is absent the call throws and
            // the catch returns false.
            records 		= MultiME.openRecordStore("HiScoresData", false, "z.playw.bubbles.GameMIDlet");
            final RecordEnumeration res = records.enumerateRecords(null, null, false);
            // Only the first record from the enumeration is read; an empty store makes nextRecord
            // throw, which also ends in the catch.
            final ByteArrayInputStream bais = new ByteArrayInputStream(res.nextRecord());
            final DataInputStream dis 		= new DataInputStream(bais);
            // Closing the store here is possible because the record bytes are already held in
            // memory by the stream.
            records.closeRecordStore();
            playerName.insert(0, dis.readUTF());
            dis.close();
        } catch (Exception rmse) {
            playerName.delete(0, playerName.length());
            // records is still null here when the open itself failed.
            Config.closeRecord(records);
            return false;
        }
        return true;
    }
    
    
    /**
     * Save the player name to the record store
     */
    public static void savePlayerName() {
        try {
            final ByteArrayOutputStream baos 	= new ByteArrayOutputStream();
            final DataOutputStream dos 		= new DataOutputStream(baos);
            dos.writeUTF(playerName.toString());
            // Writes to the same store name that loadPlayerName reads; exceptions are only
            // printed, so the caller never learns of a failed save.
            Config.saveRecord("HiScoresData", baos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Constructor for the GameMIDlet class. Initialize members and start the game thread.
     * 
     */
    public GameMIDlet() {
        // initGame finishes before the thread starts, so gameCanvas is already set when run() uses
        // it.
        this.display 			= FakeDisplay.getDisplay(this);
        this.initGame();

        // start the game thread
        this.gameThread 		= new Thread(this);
        this.gameThread.start();
    }


    public static final String replace(String source, final String os, final String ns) {
        if (source.length() == 0) {
            return source;
        }
        int i = 0;
        // An empty search string is rejected because indexOf("") is 0 and the loop would never
        // advance.
        if ((i = os.length()) == 0) {
            return source;
        }
        final StringBuffer bf = new StringBuffer();
        // Each pass copies the text before the match plus the replacement, then drops the match
        // from source. Example: "a.b.c" with "." and "-": "a-" then "b-", leaving "c" for the
        // final append, giving "a-b-c".
        for (int index = -1; (index = source.indexOf(os)) != -1; source = source.substring(index + i)) {
            if (index != 0) {
                // index - i + os.length() equals index, because i holds os.length().
                bf.append(new StringBuffer().append(source.substring(0, index - i + os.length())).append(ns).toString());
            } else {
                bf.append(ns);
            }
        }

        bf.append(source);

        return bf.toString();
    }

    
    /**
     * Function used to load a .dat file and split it per lines.
     * 
     * @param filename File to load.
     * @return String array containing each strings on a line.
     */
    
    public static final String[] loadStrings(final String filename) {
        // The bytes are decoded with the platform default encoding.
        final String lngFile = new String(ResourceCache2.getInstance().getBytes(filename));
        final CharSplitter cs = new CharSplitter(lngFile, '\n');
        // CharSplitter keeps empty lines between delimiters but drops an empty piece after the
        // last one, so "a\r\nb\r\n" gives two entries, "a\r" and "b\r", trimmed to "a" and "b"
        // below.
        final String[] strings 	= new String[cs.remaining];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] 			= GameMIDlet.replace(cs.next(), "\u00ac", "\n");
            if (strings[i].endsWith("\r")) {
                strings[i]		= strings[i].substring(0, strings[i].length() - 1);
            }
        }
        return strings;
    }

    /**
     * Overwrites palette entries of PNG data in place and updates the CRC of the PLTE chunk.
     * Each patch entry holds the palette index followed by the red, green and blue values.
     */
    public static boolean patchPalette(final byte[] imgData, final short[][] patchArray) {
        // PNG data starts with an 8-byte signature, so the first chunk begins at offset 8.
        int
        offset 				= 8;

        while(offset < imgData.length) {

            // Chunk lengths are stored as four big-endian bytes.
            final int
            chunkLength 		= (imgData[offset] << 24) + (imgData[offset + 1] << 16)
                                    + (imgData[offset + 2] << 8) + (imgData[offset + 3] & 0xff);

            if((imgData[offset+4]==80) && (imgData[offset+5]==76) && (imgData[offset+6]==84) && (imgData[offset+7]==69) ) {
                // chunk type is "PLTE", so we can set the colours
                offset += 8;
                // Palette entries are three bytes each, so entry n starts 3n bytes into the data;
                // a patch of {2, 255, 0, 0} writes the three bytes at offset 6 to 8.
                for(int pI=0; pI<patchArray.length; ++pI) {
                    int patchIndex 			= offset + (patchArray[pI][0] * 3);
                    imgData[patchIndex++] 	= (byte) (patchArray[pI][1] & 0xff);
                    imgData[patchIndex++] 	= (byte) (patchArray[pI][2] & 0xff);
                    imgData[patchIndex++] 	= (byte) (patchArray[pI][3] & 0xff);
                }

                // The PNG CRC covers the chunk type and its data but not the length, so it starts
                // 4 bytes back at the type and spans chunkLength + 4 bytes.
                long crcValue = Checksum.compute(imgData, offset - 4, chunkLength + 4);

                // apply the CRC
                offset += chunkLength;
                // The CRC is stored big-endian straight after the chunk data, replacing the old
                // value.
                imgData[offset++] 	= (byte) ((crcValue & 0xFF000000) >> 24);
                imgData[offset++] 	= (byte) ((crcValue & 0x00FF0000) >> 16);
                imgData[offset++] 	= (byte) ((crcValue & 0x0000FF00) >> 8);
                imgData[offset++] 	= (byte) (crcValue & 0x000000FF);

                // Only the first PLTE chunk is patched; without one the method returns false and
                // recolor returns null.
                return true;
            }
            // Skips 4 length bytes, 4 type bytes, the data and the 4 CRC bytes.
            offset  = offset + 8 + chunkLength + 4;
        }
        return false;

    }


    /**
     * Patching a copy matters because ResourceCache2 hands out its cached arrays directly, and
     * patching those would alter every later use of the image.
     */
    public static byte[] recolor(final byte[] imgData, final short[][] patchArray) {
        final byte[] images = new byte[imgData.length];
        System.arraycopy(imgData, 0, images, 0, imgData.length);
        if (GameMIDlet.patchPalette(images, patchArray)) {
            return images;
        } else {
            return null;
        }
    }

    /**
     * Searches the PLTE chunk of PNG data for the given red, green and blue values.
     */
    public static short findPaletteIndex(final byte[] imgData, final short[] imgIndex) {

        int
        offset 				= 8;

        while(offset < imgData.length) {

            final int
            chunkLength 		= (imgData[offset] << 24) + (imgData[offset + 1] << 16)
                                    + (imgData[offset + 2] << 8) + (imgData[offset + 3] & 0xff);

            if((imgData[offset+4]==80) && (imgData[offset+5]==76) && (imgData[offset+6]==84) && (imgData[offset+7]==69) ) {
                // chunk type is "PLTE", so we can find the index
                final int paletteStart = offset + 8;
                int patchIndex = 0;
                int i = 0;
                // The bound keeps a whole triple inside the chunk; a match starting at byte 9
                // yields entry 3, and -1 means no match or no PLTE chunk.
                while (i + 2 < chunkLength) {
                    patchIndex = paletteStart + i;
                    // Both sides are cast to byte, so a value of 255 matches the stored byte -1.
                    if ((imgData[patchIndex] == (byte) imgIndex[0]) && (imgData[patchIndex + 1] == (byte) imgIndex[1])
                            && (imgData[patchIndex + 2] == (byte) imgIndex[2])) {
                        return (short) (i / 3);
                    }
                    i += 3;
                }
            }
            offset  = offset + 8 + chunkLength + 4;
        }
        return -1;

    }

    /**
     * Handler called when the game is started or resumed
     */
    public final void startApp() throws MIDletStateChangeException {
        BubbleCanvas.needsRedraw = true;
    }

    /**
     * Handlers called at other specific times
     */
    public final void pauseApp() {
        // initGame leaves level null, so pausing before one is set does nothing.
        if( BubbleCanvas.level != null )
            BubbleCanvas.level.pause();
    }

    /**
     * Method called on first game initialization.
     */
    public final void initGame() {
        // Reading everything into memory first lets later getBytes and getImage calls avoid
        // reopening resource files.
        ResourceCache2.getInstance().preloadAll();
        Config.init(this);
        // load the player name
        if(Config.useAlias){
            loadPlayerName();
            final String zedAlias = this.getAppProperty("zedalias");
            // The property is used only when no saved name exists; saving it makes the next launch
            // load it from the store instead.
            if (playerName.toString().equals("") && (zedAlias != null)) {
                playerName.insert(0, zedAlias);
                savePlayerName();
            }
        }
        LevelGame.loadProgress();
        // A language of -1 is treated as the first run: the flag is set, language 0 is chosen and
        // the two string files are loaded directly instead of through setLanguage.
        if (BubbleCanvas.language == -1) {
            BubbleCanvas.firstRun 		= true;
            BubbleCanvas.language 		= 0;
            GameMIDlet.langStrings = GameMIDlet.loadStrings("langen.dat");
            GameMIDlet.highScores = GameMIDlet.loadStrings("HighScoresen.dat");
            
        } else {
			BubbleCanvas.setLanguage(BubbleCanvas.language);
        }

        // A LevelGame exists while the canvas is built, assets loaded and the screen shown, and is
        // cleared once the canvas is current.
        BubbleCanvas.level 				= new LevelGame();
        LevelGame.loadNextLevel 		= true;
        GameMIDlet.gameCanvas		= new BubbleCanvas(this);
        GameMIDlet.gameCanvas.loadAssets();
        GameMIDlet.gameCanvas.enterScreen();
        this.display.setCurrent(GameMIDlet.gameCanvas);
        BubbleCanvas.level              = null;

    }

    /**
     * Handlers called at other specific times
     */
    public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    // Quits the midlet
    public final void quit() {
        try {
            // destroy the stuff
            this.destroyApp(false);
            // close the midlet
            this.notifyDestroyed();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Executed in a separate thread, run(), launches the game itself.
    public final void run() {
        // Blocks for the life of the game; quit runs only after the canvas loop returns.
        GameMIDlet.gameCanvas.run();
        this.quit();
    }

    /**
     * Mirrors the static initialisers in the same order; smallFont must be loaded before
     * currentFont copies it.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.playw.bubbles.GameMIDlet");
        palettes =
        new short[][] {
            { 17, 61, 118, 27, 121, 241, 31, 141, 255, 61, 156, 255, 161, 207, 255, 211, 232, 255, 255, 255, 255 },
            { 23, 82, 1, 41, 149, 1, 49, 179, 1, 57, 206, 1, 130, 255, 83, 196, 255, 174, 255, 255, 255 },
            { 102, 4, 98, 186, 16, 179, 234, 26, 232, 255, 60, 247, 255, 160, 251, 255, 211, 253, 255, 255, 255 },
            { 126, 1, 16, 195, 2, 26, 232, 2, 30, 255, 0, 32, 253, 115, 132, 253, 166, 176, 255, 255, 255 },
            { 96, 59, 2, 152, 93, 1, 182, 112, 1, 209, 128, 1, 255, 190, 89, 255, 225, 177, 255, 255, 255 },
            { 117, 116, 7, 149, 147, 9, 193, 191, 15, 224, 222, 27, 254, 252, 52, 254, 255, 141, 255, 255, 255 },
            { 60, 60, 60, 97, 97, 97, 111, 111, 111, 138, 138, 138, 149, 149, 149, 186, 185, 185, 221, 221, 221 }
        };
        random 		= new Random(System.currentTimeMillis());
        playerName 	= new StringBuffer("");
        smallFont 	= Font.load(ResourceCache2.getInstance().getBytes("small_withframe_reduced.nfont"));
        currentFont 	= smallFont;
    }

    /**
     * palettes, smallFont and currentFont are left as they are; only these fields are cleared.
     */
    public static void staticSuperCleaningRoutine() {
        random 		= null;
        gameCanvas 	= null;
        langStrings 	= null;
        highScores 	= null;
        playerName 	= null;
    }
}

package app.bubblepop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

import z.playw.bubbles.GameMIDlet;

/**
 * The game's settings, read from the MIDlet's properties, and its client of the online ranking.
 * Each instance is one request, run on a thread of its own: the caller writes the request's body to
 * output, runs it and waits; then status (0 ok, 1-7 as BubbleCanvas.handleStatus reads them),
 * input (the rest of the answer) and connection are left for the caller.
 * A request is an HTTP POST to getUrl(0) whose body is the request type (a byte), the player's name
 * (UTF) and the caller's bytes; the answer is the status byte, then what that request returns.
 */
public final class Config implements Runnable {

    static {
        MultiME.classLoaded("app.bubblepop.Config");
    }

    public static boolean useAlias;
    public static boolean soundMenu;
    public static boolean onlineMenu;
    public static boolean online;
    public static String activationCode;
    private static String[] urls;

    public final int type;
    public final ByteArrayOutputStream output;
    public Connection connection;
    public InputStream input;
    public int status;

    public Config(final int type, final ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public static void init(final GameMIDlet midlet) {
        // Only the exact value "true" turns a flag on; a missing property leaves it false.
        useAlias = "true".equals(midlet.getAppProperty("useAlias"));
        soundMenu = "true".equals(midlet.getAppProperty("soundMenu"));
        onlineMenu = "true".equals(midlet.getAppProperty("onlineMenu"));
        online = "true".equals(midlet.getAppProperty("online"));
        activationCode = midlet.getAppProperty("activationCode");
        final Vector found = new Vector();
        String url;
        // The URLs are read as url0, url1 and so on, up to the first missing number; a later one
        // after a gap is never read.
        while ((url = midlet.getAppProperty("url" + found.size())) != null) {
            found.addElement(url);
        }
        urls = new String[found.size()];
        found.copyInto(urls);
    }

    public static String getUrl(final int index) {
        return urls[index];
    }

    /**
     * Makes the given bytes the only record of the record store.
     */
    public static void saveRecord(final String store, final ByteArrayOutputStream data) throws Exception {
        final RecordStore records = MultiME.openRecordStore(store, true, "app.bubblepop.Config");
        try {
            final RecordEnumeration enumeration = records.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                // Every existing record is deleted first, so the store ends up holding only the
                // new one.
                records.deleteRecord(enumeration.nextRecordId());
            }
            final byte[] row = data.toByteArray();
            records.addRecord(row, 0, row.length);
        } finally {
            // Runs even when a delete or the add throws, so the store is never left open.
            closeRecord(records);
        }
    }

    /**
     * Closes a record store that a read or write opened, also after it failed; null when none was opened.
     */
    public static void closeRecord(final RecordStore records) {
        if (records != null) {
            try {
                records.closeRecordStore();
            } catch (RecordStoreException e) {
                // closed already
            }
        }
    }

    public static String readString(final InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public void run() {
        try {
            // With no url0 property this throws, and the catch below turns that into status 6 like
            // any other connection failure.
            final HttpConnection http = (HttpConnection) Connector.open(getUrl(0));
            this.connection = http;
            http.setRequestMethod(HttpConnection.POST);
            final DataOutputStream out = new DataOutputStream(http.openOutputStream());
            out.writeByte(this.type);
            out.writeUTF(GameMIDlet.playerName.toString());
            out.write(this.output.toByteArray());
            // The body must be complete before getResponseCode, which sends the request and waits
            // for the answer.
            out.close();
            final int code = http.getResponseCode();
            this.input = http.openInputStream();
            // The status byte is read only on HTTP 200; any other code, or an empty body (read
            // gives -1), falls into the check below.
            this.status = code == HttpConnection.HTTP_OK ? this.input.read() : -1;
            // A status outside 0-7 counts as a connection error.
            if (this.status < 0 || this.status > 7) {
                throw new IOException("no answer, HTTP " + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a connection error: status 6 followed by its code
            this.status = 6;
            // read() gives this byte back as 255.
            this.input = new ByteArrayInputStream(new byte[] { -1 });
        }
    }
}

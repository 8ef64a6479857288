/*
 * Runs the game against a ranking server that RankingServer starts on local port 8077, then, in
 * name order, registers by multi-tap, gets a suggestion for a taken name, sends a score after a
 * forced game over, meets the server's other answers, and opens the Online page. Each test starts
 * where the previous one left the game. d_ replaces the server with one whose answer it scripts
 * step by step. Other players are added by posting the game's request format directly. The Online
 * link is caught from the emulator's message listener and decoded by decrypt.
 */
package app.bubblepop;

import static app.bubblepop.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

import ranking.RankingServer;
import z.playw.bubbles.GameMIDlet;

/** Registering, the ranking tables, sending a score and the Online page against the ranking server's stand-in, and the ranking's other answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    /**
     * Replaced in d_; stop() stops whichever server was started last.
     */
    private static HttpServer server;
    /**
     * Written by the message listener on the emulator's side and polled by e_.
     */
    private static String requested;

    @BeforeClass
    public static void boot() throws IOException {
        // The server must be listening before the menus, since every ranking action connects to
        // it.
        server = RankingServer.start(8077);
        toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void a_registerByMultiTapThenTheTable() {
        // With no player name stored, opening a table first offers registration.
        openTable();
        await("the offer to register", () -> dialog(GameMIDlet.highScores[2]));
        press(LEFT_SOFT);
        await("the name entry", () -> BubbleCanvas.textInput.active);
        // Two quick '2's cycle to the group's second letter. After the 1100 ms pause the next '2'
        // starts a new letter, CLEAR deletes it, three '6's give the third letter of that group,
        // and two more '2's give a new second letter, because a different key started it.
        press('2', '2');
        assertEquals("B", BubbleCanvas.textInput.buffer.toString());
        pause(1100);
        press('2', CLEAR, '6', '6', '6', '2', '2');
        assertEquals("BOB", BubbleCanvas.textInput.buffer.toString());
        press(LEFT_SOFT);
        // Confirming the name registers it and opens table 15 with the new player in the first
        // row.
        await("the table", () -> BubbleCanvas.menuState == 15 && GameMIDlet.gameCanvas.entries != null);
        assertEquals("BOB", GameMIDlet.playerName.toString());
        assertEquals("BOB", GameMIDlet.gameCanvas.entries[0].name);
        // the player's own row is marked
        assertEquals(0xff77af2d, pixel(screen(), 50, 60));
    }

    @Test
    public void b_takenNameGetsASuggestion() {
        // Right soft leaves the table. Clearing playerName makes the game treat the player as
        // unregistered again.
        press(RIGHT_SOFT);
        GameMIDlet.playerName.setLength(0);
        openTable();
        await("the offer to register", () -> dialog(GameMIDlet.highScores[2]));
        press(LEFT_SOFT);
        await("the name entry", () -> BubbleCanvas.textInput.active);
        // Types and confirms the name taken in a_; the server answers with that name plus 2, shown
        // after text 11.
        press('2', '2', '6', '6', '6', '2', '2', LEFT_SOFT);
        await("the suggestion", () -> dialog(GameMIDlet.highScores[11] + " BOB2"));
        press(LEFT_SOFT);
        // Two rows: the first name and the accepted suggestion.
        await("the table", () -> GameMIDlet.gameCanvas.entries != null && GameMIDlet.gameCanvas.entries.length == 2);
        assertEquals("BOB2", GameMIDlet.playerName.toString());
    }

    @Test
    public void c_scoreOfferedAfterGameOverAndRankBelowTheList() throws IOException {
        // Type 2 registers each RIVAL name and type 0 posts a body for it; the bodies differ only
        // in one byte, by i.
        for (int i = 0; i < 10; i++) {
            request(2, "", ("RIVAL" + i).getBytes("UTF-8"));
            request(0, "RIVAL" + i, new byte[] {1, 1, 3, 0, 0, 0, 0, 0, 0, 3, (byte) (0xe8 + i), 9});
        }
        press(RIGHT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0);
        press(LEFT_SOFT);
        finishLoading();
        finishLoading();
        await("the level", () -> BubbleCanvas.level != null && BubbleCanvas.level.currentState == 2);
        // Forces game over from the test thread: one life left, a known score, and nextState 4.
        LevelGame.lives = 1;
        BubbleCanvas.score = 777;
        LevelGame.nextState = 4;
        await("the offer to send the score", () -> dialog(GameMIDlet.highScores[0]));
        press(LEFT_SOFT);
        // Sending the score passes through a loading screen before the table appears.
        finishLoading();
        await("the table", () -> BubbleCanvas.menuState == 15 && GameMIDlet.gameCanvas.entries != null);
        BubbleCanvas.ScoreEntry[] entries = GameMIDlet.gameCanvas.entries;
        // Ten rows are shown out of twelve players, so the own row replaces the tenth.
        assertEquals(10, entries.length);
        assertEquals("RIVAL9", entries[0].name);
        // twelve players: the player, eleventh, takes the last row
        assertEquals("BOB2", entries[9].name);
        // The row keeps the real rank, 11, and the score is carried in its timestamp field.
        assertEquals(11, entries[9].rank);
        assertEquals(777, entries[9].timestamp);
        // The pause lets the table settle; each DOWN then scrolls 10.
        pause(500);
        press(DOWN, DOWN);
        assertEquals(20, GameMIDlet.gameCanvas.scrollOffset);
        screen();
    }

    @Test
    public void d_theRankingsOtherAnswers() throws IOException {
        // Leaves the table and swaps the server for one that answers every path with status[0] as
        // a byte, followed by a writeUTF name; the array lets each step change the answer without
        // restarting the server.
        press(RIGHT_SOFT);
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8077), 0);
        final int[] status = new int[1];
        server.createContext("/", exchange -> {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(answer);
            out.writeByte(status[0]);
            out.writeUTF("zed1");
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        server.start();

        // Status 1 must bring text 9 and then return to the main menu.
        status[0] = 1;
        openTable();
        await("not available", () -> dialog(GameMIDlet.highScores[9]));
        press(LEFT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0 && BubbleCanvas.activeDialog == null);

        // Status 4 offers the server's name, shown in capitals, and confirming it makes that name
        // playerName.
        status[0] = 4;
        openTable();
        await("the given name", () -> dialog(GameMIDlet.highScores[13] + " ZED1"));
        press(LEFT_SOFT);
        await("the name taken", () -> "ZED1".equals(GameMIDlet.playerName.toString()));

        // Status 5 must bring text 12.
        status[0] = 5;
        press(RIGHT_SOFT);
        openTable();
        await("no part in the ranking", () -> dialog(GameMIDlet.highScores[12]));
        press(LEFT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0 && BubbleCanvas.activeDialog == null);

        // With nothing on the port the connection fails, and the dialog joins -1, text 7 and text
        // 14; right soft closes it.
        server.stop(0);
        openTable();
        await("the connection error", () -> dialog("-1: " + GameMIDlet.highScores[7] + ". " + GameMIDlet.highScores[14]));
        press(RIGHT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0 && BubbleCanvas.activeDialog == null);
    }

    @Test
    public void e_onlineOpensThePageWithTheCodeAndCloses() {
        // The emulator reports the platform request as a message; the listener keeps the text from
        // the first "http" on.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith("MIDlet requests")) {
                    requested = text.substring(text.indexOf("http"));
                }
            }
        });
        // Three RIGHTs from Play reach Online, item 3.
        press(RIGHT, RIGHT, RIGHT, LEFT_SOFT);
        await("the confirmation", () -> dialog(GameMIDlet.highScores[16]));
        press(LEFT_SOFT);
        await("the page", () -> requested != null);
        String prefix = "http://localhost:8077/online?dat=";
        assertTrue(requested, requested.startsWith(prefix));
        // prefix 042 as a short, the code's hex as bytes, 3, 1, 1001: decrypted with the zero key
        byte[] data = decrypt(requested.substring(prefix.length()));
        assertArrayEquals(new byte[] {0, 42, 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 3, 1, 0, 0, 0x03, (byte) 0xe9, 0}, data);
        // Once the page is opened, the game ends its thread.
        await("the game closing", () -> !BubbleCanvas.midlet.gameThread.isAlive());
    }

    /**
     * Expects Play highlighted on a clear main menu. Two RIGHTs reach Rankings (item 2); it is
     * opened, its two items are checked, and the first is opened.
     */
    private static void openTable() {
        await("the main menu", () -> BubbleCanvas.menuState == 0 && BubbleCanvas.activeDialog == null);
        press(RIGHT, RIGHT, LEFT_SOFT);
        await("the rankings", () -> BubbleCanvas.menuState == 4);
        assertArrayEquals(new String[] {"Best scores", "This week"}, BubbleCanvas.menuItems);
        press(LEFT_SOFT);
    }

    /**
     * False when no dialog is open, so await keeps polling; otherwise the text must match exactly.
     */
    private static boolean dialog(String text) {
        TextBox dialog = BubbleCanvas.activeDialog;
        return dialog != null && dialog.text.equals(text);
    }

    /**
     * Reads one pixel as a packed ARGB int.
     */
    private static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // another phone's request to the stand-in
    private static void request(int type, String name, byte[] body) throws IOException {
        // The body is a type byte, the name as writeUTF (two-byte length, then the bytes), then
        // the raw body. Reading one byte sends the request and shows that an answer came back.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8077/ranking").openConnection();
        http.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        out.writeByte(type);
        out.writeUTF(name);
        out.write(body);
        out.close();
        assertTrue(http.getInputStream().read() >= 0);
        http.disconnect();
    }

    // the inverse of the game's block cipher (32 rounds, little-endian words), with its all-zero key
    private static byte[] decrypt(String hex) {
        // Two hex digits per byte; the length is taken to be even.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The data length must be a multiple of 8, since word reads four bytes at block + 4.
        for (int block = 0; block < data.length; block += 8) {
            int v0 = word(data, block);
            int v1 = word(data, block + 4);
            // sum starts at 32 times the constant, wrapping in int, and drops by one constant per
            // round, so the rounds are undone in reverse order.
            int sum = 0x9e3779b9 * 32;
            for (int round = 0; round < 32; round++) {
                // Within a round v1 is undone before v0, the reverse of the order in which they
                // were applied, and sum is lowered between the two.
                v1 -= ((v0 << 4 ^ v0 >> 5) + v0) ^ sum;
                sum -= 0x9e3779b9;
                v0 -= ((v1 << 4 ^ v1 >> 5) + v1) ^ sum;
            }
            // Writes both words back in place, lowest byte first.
            for (int i = 0; i < 4; i++) {
                data[block + i] = (byte) (v0 >>> 8 * i);
                data[block + 4 + i] = (byte) (v1 >>> 8 * i);
            }
        }
        return data;
    }

    /**
     * Little-endian. The top byte is left unmasked because shifting it by 24 pushes its
     * sign-extension bits out.
     */
    private static int word(byte[] data, int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
    }
}

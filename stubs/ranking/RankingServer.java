/*
 * Stand-in for the game's online ranking server (the real one can't be had): a plain HTTP server on
 * this machine that answers the requests of app.bubblepop.Config as the game reads them, keeping the
 * players and their scores in memory.
 *
 * Request (POST body): type (byte), player name (UTF), then by type
 *   3 new player: nothing                      -> 0
 *   2 register:   the wanted name's bytes      -> 0 | 3 + suggested name (UTF) | 2 (taken, no suggestion)
 *   0 score:      1, 1, 3, score (long), 9     -> 0 + table 1 | 7 (name not registered)
 *   1 table:      table number (byte), 9       -> 0 + that table | 7
 * Answer: status (byte), then a table: count (byte); the player's rank plus one (int, 0 when unranked);
 * count x (name UTF, 3 bytes code, score long). Table 1 holds each registered player's best score (0 before
 * the first), table 2 the players registered or scoring in the last seven days, with their best of those days; the code is the week of the score ("W" and its two digits). A player ranked
 * below the list takes its last row.
 *
 * Usage: java -cp target/classes ranking.RankingServer [port]   (8077 by default)
 */
package ranking;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RankingServer implements HttpHandler {

    static final int ROWS = 10;
    static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private final Map<String, Long> players = new HashMap<String, Long>();
    private final List<long[]> scores = new ArrayList<long[]>();
    private final List<String> scoreNames = new ArrayList<String>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RankingServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        start(port);
        System.out.println("ranking stand-in on http://localhost:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        DataOutputStream out = new DataOutputStream(answer);
        synchronized (this) {
            int type = in.readByte();
            String name = in.readUTF();
            switch (type) {
                case 3:
                    out.writeByte(0);
                    break;
                case 2:
                    register(new String(readRest(in), "UTF-8").trim().toUpperCase(), out);
                    break;
                case 0:
                case 1:
                    if (!players.containsKey(name)) {
                        out.writeByte(7);
                        break;
                    }
                    int table = 1;
                    if (type == 0) {
                        in.readByte();
                        in.readByte();
                        in.readByte();
                        scores.add(new long[] {in.readLong(), System.currentTimeMillis()});
                        scoreNames.add(name);
                    } else {
                        table = in.readByte();
                    }
                    out.writeByte(0);
                    writeTable(name, table == 2 ? System.currentTimeMillis() - WEEK : 0, out);
                    break;
                default:
                    out.writeByte(6);
                    out.writeByte(type);
            }
        }
        exchange.sendResponseHeaders(200, answer.size());
        OutputStream body = exchange.getResponseBody();
        body.write(answer.toByteArray());
        body.close();
    }

    private static byte[] readRest(DataInputStream in) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        for (int n; (n = in.read(chunk)) > 0;) {
            rest.write(chunk, 0, n);
        }
        return rest.toByteArray();
    }

    // a taken name shorter than 8 letters is answered with the first free one with a number after it
    private void register(String wanted, DataOutputStream out) throws IOException {
        if (!players.containsKey(wanted)) {
            players.put(wanted, System.currentTimeMillis());
            out.writeByte(0);
            return;
        }
        if (wanted.length() < 8) {
            for (int n = 2; ; n++) {
                String suggestion = wanted + n;
                if (suggestion.length() > 8) {
                    break;
                }
                if (!players.containsKey(suggestion)) {
                    out.writeByte(3);
                    out.writeUTF(suggestion);
                    return;
                }
            }
        }
        out.writeByte(2);
    }

    private void writeTable(String player, long since, DataOutputStream out) throws IOException {
        Map<String, long[]> best = new HashMap<String, long[]>();
        for (Map.Entry<String, Long> registered : players.entrySet()) {
            if (registered.getValue() >= since) {
                best.put(registered.getKey(), new long[] {0, registered.getValue()});
            }
        }
        for (int i = 0; i < scores.size(); i++) {
            long[] score = scores.get(i);
            long[] known = best.get(scoreNames.get(i));
            if (score[1] >= since && (known == null || score[0] > known[0])) {
                best.put(scoreNames.get(i), score);
            }
        }
        final Map<String, long[]> rows = best;
        List<String> ranking = new ArrayList<String>(rows.keySet());
        Collections.sort(ranking, new Comparator<String>() {
            public int compare(String a, String b) {
                long[] x = rows.get(a);
                long[] y = rows.get(b);
                return x[0] != y[0] ? Long.compare(y[0], x[0]) : Long.compare(x[1], y[1]);
            }
        });
        int rank = ranking.indexOf(player) + 1;
        List<String> shown = new ArrayList<String>(ranking.subList(0, Math.min(ROWS, ranking.size())));
        if (rank > ROWS) {
            shown.set(ROWS - 1, player);
        }
        out.writeByte(shown.size());
        out.writeInt(rank == 0 ? 0 : rank + 1);
        for (String name : shown) {
            out.writeUTF(name);
            Calendar week = Calendar.getInstance();
            week.setTimeInMillis(rows.get(name)[1]);
            out.write(String.format("W%02d", week.get(Calendar.WEEK_OF_YEAR)).getBytes("US-ASCII"));
            out.writeLong(rows.get(name)[0]);
        }
    }
}

/*
 * Turns a source folder into numbered pack files. main reads the folder's entries in sorted name
 * order. It converts levels.txt through levels and level into one binary blob per level and takes
 * other plain files as raw bytes, keeping names and data in two parallel lists. It then cuts those
 * lists greedily into consecutive runs whose size, as size and headerSize count it, stays within
 * LIMIT, writes each run with write, and deletes higher-numbered pack files left in the output
 * folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: packs the loose files of a folder into the game's resource pack, /resource.1, /resource.2, ...
 * Each pack file is its entries (UTF name, char offset from the file's start, char length), the name *EOF*,
 * then the entries' data in entry order; a file stays under 64 KiB, as ResourceCache2 reads it.
 * levels.txt is not packed itself: each of its levels becomes levelN.dat in the layout LevelGame.loadLevel reads.
 *
 * Usage: java src/build/Pack.java FOLDER OUTPUT_FOLDER
 */
public class Pack {

    /**
     * Offsets and lengths go out through writeChar as unsigned 16-bit values, so a pack of at most
     * 65535 bytes keeps every one representable.
     */
    static final int LIMIT = 65535;

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        String[] files = in.list();
        // Sorting makes entry order and the split into packs the same on every run, whatever order
        // the file system lists names in.
        Arrays.sort(files);
        for (String name : files) {
            File f = new File(in, name);
            if (name.equals("levels.txt")) {
                List<byte[]> levels = levels(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
                for (int i = 0; i < levels.size(); i++) {
                    names.add("level" + i + ".dat");
                    data.add(levels.get(i));
                }
            } else if (f.isFile()) {
                names.add(name);
                data.add(Files.readAllBytes(f.toPath()));
            }
        }
        int fileNo = 1;
        int first = 0;
        while (first < names.size()) {
            int end = first;
            // Grows the run while the run including the next entry still fits; with entries of
            // 40000 and 30000 bytes the second would pass 65535, so it opens the next pack.
            while (end < names.size() && size(names, data, first, end + 1) <= LIMIT) {
                end++;
            }
            // An entry too big even alone would leave first unchanged and loop forever, so it is
            // an error instead.
            if (end == first) {
                throw new IOException(names.get(first) + " does not fit in a pack file");
            }
            write(new File(out, "resource." + fileNo++), names, data, first, end);
            first = end;
        }
        // fileNo is now one past the last pack written; packs from an earlier run with more files
        // are removed, stopping at the first number that does not exist.
        for (File stale = new File(out, "resource." + fileNo); stale.exists(); stale = new File(out, "resource." + ++fileNo)) {
            stale.delete();
        }
    }

    static int headerSize(List<String> names, int from, int to) {
        // Counts what writeUTF and writeChar produce: a two-byte length plus the name's bytes,
        // plus four bytes of offset and length per entry; one entry "a.png" gives 7 + 11 = 18.
        int size = 2 + "*EOF*".length();
        for (int i = from; i < to; i++) {
            size += 2 + names.get(i).getBytes(StandardCharsets.UTF_8).length + 4;
        }
        return size;
    }

    static int size(List<String> names, List<byte[]> data, int from, int to) {
        int size = headerSize(names, from, to);
        for (int i = from; i < to; i++) {
            size += data.get(i).length;
        }
        return size;
    }

    static void write(File file, List<String> names, List<byte[]> data, int from, int to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first entry's data starts right after the header, so offsets count from the pack
        // file's start and each advances by the previous entry's length.
        int offset = headerSize(names, from, to);
        for (int i = from; i < to; i++) {
            out.writeUTF(names.get(i));
            out.writeChar(offset);
            out.writeChar(data.get(i).length);
            offset += data.get(i).length;
        }
        out.writeUTF("*EOF*");
        for (int i = from; i < to; i++) {
            out.write(data.get(i));
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /**
     * levels.txt: a line "level" starts each level; then, one a line,
     * "background B" (0-2), "goal colour C N" | "goal time SECONDS" | "goal chain N" | "goal score N" | "goal combos N",
     * "path x,y x,y ..." (waypoints in screen pixels; points are laid 6 px apart along them),
     * "coins x,y ...", "algae type:x,y ..." (types 2-5). Lines starting with # are comments.
     */
    static List<byte[]> levels(List<String> lines) throws IOException {
        List<byte[]> levels = new ArrayList<>();
        String background = null, goal = null, path = null, coins = "", algae = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "level":
                    // background stays null until the first level line, so each later level line
                    // emits the level before it.
                    if (background != null) {
                        levels.add(level(background, goal, path, coins, algae));
                    }
                    // A new level starts with background 0 and no coins or algae; goal and path
                    // must be given before it is emitted.
                    background = "0";
                    goal = path = null;
                    coins = algae = "";
                    break;
                case "background": background = rest; break;
                case "goal": goal = rest; break;
                case "path": path = rest; break;
                case "coins": coins = rest; break;
                case "algae": algae = rest; break;
                default: throw new IOException("levels.txt: unknown line " + line);
            }
        }
        if (background != null) {
            levels.add(level(background, goal, path, coins, algae));
        }
        return levels;
    }

    static final String[] GOALS = {"colour", "time", "chain", "score", "combos"};

    static byte[] level(String background, String goal, String path, String coins, String algae) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(Integer.parseInt(background));
        String[] g = goal.split("\\s+");
        int type = Arrays.asList(GOALS).indexOf(g[0]);
        if (type < 0) {
            throw new IOException("levels.txt: unknown goal " + goal);
        }
        out.writeByte(type);
        // Only a colour goal carries the colour C as an extra byte; every goal ends with its last
        // word as an int, so "colour 3 40" writes 0, 3, 40 and "time 90" writes 1, 90.
        if (type == 0) {
            out.writeByte(Integer.parseInt(g[1]));
        }
        out.writeInt(Integer.parseInt(g[g.length - 1]));
        List<int[]> points = new ArrayList<>();
        int[][] waypoints = points(path);
        points.add(waypoints[0]);
        // carry is how far the previous segment ran past its last laid point, keeping 6 px spacing
        // across corners: a 10 px segment lays a point at 6, leaves carry 4, and the next
        // segment's first point comes 2 px in.
        double carry = 0;
        for (int i = 1; i < waypoints.length; i++) {
            double dx = waypoints[i][0] - waypoints[i - 1][0];
            double dy = waypoints[i][1] - waypoints[i - 1][1];
            double length = Math.sqrt(dx * dx + dy * dy);
            double at = 6 - carry;
            for (; at <= length; at += 6) {
                points.add(new int[] {(int) Math.round(waypoints[i - 1][0] + dx * at / length),
                                      (int) Math.round(waypoints[i - 1][1] + dy * at / length)});
            }
            carry = length - (at - 6);
        }
        out.writeShort(points.size());
        for (int[] p : points) {
            writePoint(out, p[0], p[1]);
        }
        int[][] coinPoints = points(coins);
        out.writeShort(coinPoints.length);
        for (int[] p : coinPoints) {
            writePoint(out, p[0], p[1]);
        }
        // An empty algae line yields no decorations rather than one empty entry that would fail to
        // parse.
        String[] decorations = algae.isEmpty() ? new String[0] : algae.split("\\s+");
        out.writeShort(decorations.length);
        for (String d : decorations) {
            String[] typeAndPoint = d.split(":");
            out.writeShort(Integer.parseInt(typeAndPoint[0]));
            int[] p = points(typeAndPoint[1])[0];
            writePoint(out, p[0], p[1]);
        }
        return bytes.toByteArray();
    }

    static int[][] points(String text) {
        if (text.isEmpty()) {
            return new int[0][];
        }
        String[] pairs = text.split("\\s+");
        int[][] points = new int[pairs.length][];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            points[i] = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        }
        return points;
    }

    /** The level files hold 176x208 coordinates, which the game scales to its 128x128 screen. */
    static void writePoint(DataOutputStream out, int x, int y) throws IOException {
        out.writeShort(unscale(x, 176));
        out.writeShort(unscale(y, 208));
    }

    static int unscale(int screen, int full) {
        // Starts at the smallest value whose exact scaled size reaches screen and steps down while
        // value*128/full exceeds it; x 64 with 176 gives (11264+127)/128 = 88, and 88*128/176 =
        // 64.
        int value = (screen * full + 127) / 128;
        while (value * 128 / full > screen) {
            value--;
        }
        return value;
    }
}

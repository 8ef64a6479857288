/*
 * Indexes named resources stored in the numbered archive files /resource.1, /resource.2 and so on,
 * and returns their bytes. getInstance builds the index once, reading each archive's leading table
 * of entries until the next archive is missing. get finds a name by linear search. It then reads
 * the bytes by reopening that archive and skipping to the entry's offset.
 */
package z;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Reads the resource pack /resource.1, /resource.2, ... by name, as ResourceCache2 does; the game reads
 * its resources through ResourceCache2.
 */
public final class ResourceCache {
    private static ResourceCache instance;

    public String[] names;
    private short[] resourceIds;
    /**
     * Offsets and sizes are chars, which are unsigned 16-bit values, so each is at most 65535.
     */
    private char[] offsets;
    private char[] sizes;
    private byte[][] cache;
    private int count;

    static {
        MultiME.classLoaded("z.d");
    }

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
            instance.load();
        }
        return instance;
    }

    private void load() {
        count = 0;
        // Room for 200 entries across all archives together.
        int capacity = 200;
        names = new String[capacity];
        resourceIds = new short[capacity];
        offsets = new char[capacity];
        sizes = new char[capacity];
        cache = new byte[200][];
        // Reads the entry tables of /resource.1, /resource.2, ... until one is missing
        int archiveIdx = 1;
        InputStream is = MultiME.getResourceAsStream(
                getClass(),
                new StringBuffer().append("/resource.").append(archiveIdx).toString(),
                "z.d");
        while (is != null) {
            int idx = archiveIdx;
            DataInputStream dis = new DataInputStream(is);
            while (readEntry((short)idx, dis)) {
            }
            try {
                dis.close();
            } catch (IOException e) {
            }
            archiveIdx++;
            idx = archiveIdx;
            is = MultiME.getResourceAsStream(
                    getClass(),
                    new StringBuffer().append("/resource.").append(idx).toString(),
                    "z.d");
        }
        // Trims the id, offset and size arrays to the number of leading non-null names; names
        // itself keeps its full capacity.
        int n = 0;
        while (n < names.length && names[n] != null) {
            n++;
        }
        short[] ids = new short[n];
        char[] offs = new char[n];
        char[] szs = new char[n];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = resourceIds[i];
            offs[i] = offsets[i];
            szs[i] = sizes[i];
        }
        resourceIds = ids;
        offsets = offs;
        sizes = szs;
    }

    private boolean readEntry(short resId, DataInputStream dis) {
        try {
            // Each entry is a UTF name followed by two chars, the offset and the size. The archive
            // number is stored before the name is read. A "*EOF*" name ends the table without
            // advancing count, so the next archive's first entry reuses that slot.
            resourceIds[count] = resId;
            names[count] = dis.readUTF();
            if (names[count].equals("*EOF*")) {
                return false;
            }
            offsets[count] = dis.readChar();
            sizes[count] = dis.readChar();
            count++;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private byte[] getBytes(String name) {
        int idx = indexOf(name);
        if (idx == -1) {
            return null;
        }
        return readBytes(idx);
    }

    /**
     * Linear search up to count. For duplicate names the first match wins, and an unknown name
     * gives -1.
     */
    private int indexOf(String name) {
        for (int i = 0; i < count; i++) {
            if (names[i] == null) {
                return -1;
            }
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    private byte[] readBytes(int idx) {
        if (cache[idx] != null) {
            return cache[idx];
        }
        DataInputStream is = new DataInputStream(
                MultiME.getResourceAsStream(
                        getClass(),
                        new StringBuffer().append("/resource.").append(resourceIds[idx]).toString(),
                        "z.d"));
        byte[] data = new byte[sizes[idx]];
        try {
            // Offsets count from the start of the archive file, entry table included.
            is.skip(offsets[idx]);
            int pos = is.read(data);
            // read may return fewer bytes than asked, so reading repeats until size bytes are in
            // the array.
            while (pos < sizes[idx]) {
                pos += is.read(data, pos, sizes[idx] - pos);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return data;
    }

    public final byte[] get(String name) {
        return getBytes(name);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.d");
    }

    /**
     * Drops the singleton so the next getInstance rebuilds the index.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
    }

}

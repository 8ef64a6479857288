/*
 * Builds resource packs in a temporary folder and loads a fresh ResourceCache2 through a
 * URLClassLoader whose parent is above the system loader, so the class and its single instance are
 * new and resource.1 and resource.2 are found on that folder's class path. The methods are called
 * by reflection because the class comes from another loader. After preloadAll the files are
 * deleted, so the later reads show that every entry of both files was kept in memory.
 */
package app.bubblepop;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The resource pack as ResourceCache2 reads it: a pack of two files, given to a fresh copy of the
 * class in a class loader of its own.
 */
public class ResourceCache2Test {

    /**
     * Header entries are writeUTF name, a 2-byte offset and a 2-byte length, then the writeUTF end
     * marker, then the contents in order. Offsets count from the start of the file: the marker
     * takes 2+5 bytes, and each entry's header takes 2 + name length + 4, which holds for ASCII
     * names. For a.dat, middle.dat and c.dat the header is 7+11+16+11 = 45 bytes, so AAA starts at
     * 45, BB at 48 and C at 50.
     */
    private static void pack(File file, String[] names, String[] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = 2 + 5;
        for (String name : names) {
            offset += 2 + name.length() + 4;
        }
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeChar(offset);
            out.writeChar(contents[i].length());
            offset += contents[i].length();
        }
        out.writeUTF("*EOF*");
        for (String content : contents) {
            out.writeBytes(content);
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    @Test
    public void entriesOfEveryFileAreFoundAndPreloaded() throws Exception {
        File folder = Files.createTempDirectory("pack").toFile();
        pack(new File(folder, "resource.1"), new String[] {"a.dat", "middle.dat", "c.dat"}, new String[] {"AAA", "BB", "C"});
        pack(new File(folder, "resource.2"), new String[] {"second.dat"}, new String[] {"DDDD"});
        // The folder supplies the packs, target/classes the game, and Image's location the phone
        // classes.
        URL[] path = {folder.toURI().toURL(), new File("target/classes").toURI().toURL(),
            Image.class.getProtectionDomain().getCodeSource().getLocation()};
        // A parent above the system loader keeps the test's own copy of ResourceCache2 out of
        // reach.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> type = loader.loadClass("app.bubblepop.ResourceCache2");
            Object cache = type.getMethod("getInstance").invoke(null);
            Method get = type.getMethod("getBytes", String.class);
            assertEquals("BB", new String((byte[]) get.invoke(cache, "middle.dat")));
            assertEquals("DDDD", new String((byte[]) get.invoke(cache, "second.dat")));
            assertNull("the end marker is no entry", get.invoke(cache, "*EOF*"));
            assertNull(get.invoke(cache, "missing.dat"));

            type.getMethod("preloadAll").invoke(cache);
            new File(folder, "resource.1").delete();
            new File(folder, "resource.2").delete();
            folder.delete();
            assertEquals("AAA", new String((byte[]) get.invoke(cache, "a.dat")));
            assertEquals("C", new String((byte[]) get.invoke(cache, "c.dat")));
            assertEquals("DDDD", new String((byte[]) get.invoke(cache, "second.dat")));
        }
    }
}

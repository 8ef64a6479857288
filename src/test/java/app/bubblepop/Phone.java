package app.bubblepop;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import z.playw.bubbles.GameMIDlet;

/**
 * The game in MicroEmulator without a window, started as the README's start command starts it
 * (the JAD's properties, the MIDlet class), with its classes shared with the tests; keys go to the
 * canvas's keyPressed and keyReleased. Each test class runs in a JVM of its own.
 */
final class Phone {

    /**
     * The canvas key codes for arrows, fire, soft keys and clear; digits, '*' and '#' are sent as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static boolean started;

    /**
     * The emulator starts once per JVM; later calls return at once.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            // The system class loader gives the game and the tests the same classes, so tests can
            // read the game's static fields.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/Bubbles.jad",
                    "z.playw.bubbles.GameMIDlet"});
            await("the game loop", () -> GameMIDlet.gameCanvas != null && BubbleCanvas.running);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameMIDlet.gameCanvas.keyPressed(key);
            // 50 ms after the press and after the release keep the two apart for the game thread.
            pause(50);
            GameMIDlet.gameCanvas.keyReleased(key);
            pause(50);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // 20 seconds, polled every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    /** Waits for a loading screen to offer "press any key"; returns the thread that keeps it. */
    static Thread loadingScreen() {
        // statusText must be that very string; == compares identity.
        await("the loading screen", () -> BubbleCanvas.loading && BubbleCanvas.loadedCount >= BubbleCanvas.totalToLoad
                && BubbleCanvas.statusText == GameMIDlet.langStrings[38]);
        Thread screen = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The newest MClosure thread, the one with the highest id, is taken as the loading
            // screen.
            if (thread instanceof MClosure && (screen == null || thread.getId() > screen.getId())) {
                screen = thread;
            }
        }
        return screen;
    }

    /** Ends a loading screen with a key. */
    static void finishLoading() {
        final Thread screen = loadingScreen();
        press(FIRE);
        // Waiting for the thread to end keeps the next step from seeing the old loading screen.
        await("the end of the loading screen", () -> !screen.isAlive());
    }

    /** From the logo, through the first run's language list and sound question, to the main menu. */
    static void toMainMenu() {
        start();
        press(FIRE);
        finishLoading();
        await("the language list", () -> BubbleCanvas.menuState == 6 && !BubbleCanvas.loading);
        press(LEFT_SOFT);
        await("the sound question", () -> BubbleCanvas.menuState == 17);
        press(RIGHT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0 && BubbleCanvas.menuItems != null);
    }

    /** From the main menu into a new game's first level, playing. */
    static void toFirstLevel() {
        press(LEFT_SOFT);
        finishLoading();
        finishLoading();
        await("the level", () -> BubbleCanvas.level != null && BubbleCanvas.level.currentState == 2);
    }

    /** Paints the canvas as the phone would, and returns the picture. */
    static Image screen() {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        GameMIDlet.gameCanvas.paint(g);
        return image;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the test with an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}

package app.bubblepop;

import static org.junit.Assert.*;

import org.junit.Test;

/** The key queue between the phone's event thread and the game thread, and multi-tap typing. */
public class MultiTapInputTest {

    private final MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

    private void tap(int... keys) {
        for (int key : keys) {
            input.pressKey(key);
            input.releaseKey(key);
        }
    }

    @Test
    public void eventsComeInOrderWithTheirKindAndMappedKeys() {
        assertFalse(input.pending);
        input.pressKey(-6);
        input.pressKey('5');
        input.releaseKey(-6);
        input.pressKey('#');
        input.pressKey(-8);
        input.pressKey(-3);
        char[] keys = {'\0', '5', '\0', '#', '\t', '\u0003'};
        int[] kinds = {0, 0, 1, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(input.pending);
            assertEquals(keys[i], input.nextKey());
            assertEquals(kinds[i], input.eventType);
        }
        assertFalse(input.pending);
        tap(-5, -7);
        input.reset();
        assertFalse(input.pending);
    }

    @Test
    public void activeDigitsTypeLettersWhileOtherKeysStillArrive() throws InterruptedException {
        input.setActive(true);
        tap('2', '2');
        assertEquals("B", input.buffer.toString());
        Thread.sleep(1100);
        tap('2', '3', '7', '7', '7', '7', '7', '7');
        assertEquals("a pause starts a letter, another key too; a group wraps round", "BADP", input.buffer.toString());
        assertFalse(input.pending);
        tap(-8, '7');
        assertEquals("after another key the same digit starts a new letter", "BADPP", input.buffer.toString());
        assertEquals('\t', input.nextKey());
        input.setActive(false);
        tap('2');
        input.nextKey();
        assertEquals('2', input.nextKey());
        assertEquals("BADPP", input.buffer.toString());
    }

    @Test
    public void noEventIsLostBetweenTwoThreads() throws InterruptedException {
        Thread phone = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                tap(-1 - i % 4);
                if (i % 50 == 0) {
                    Thread.yield();
                }
            }
        });
        phone.start();
        int presses = 0;
        int releases = 0;
        while (phone.isAlive() || input.pending) {
            while (input.pending) {
                input.nextKey();
                if (input.eventType == 0) {
                    presses++;
                } else {
                    releases++;
                }
            }
        }
        assertEquals(2000, presses);
        assertEquals(2000, releases);
    }
}

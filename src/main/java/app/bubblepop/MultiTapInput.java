package app.bubblepop;

import java.util.Vector;

import multime.MultiME;

/**
 * The key queue between the phone's event thread, which presses and releases keys, and the game
 * thread, which reads them; while active it also types multi-tap letters into buffer.
 */
public final class MultiTapInput {

    static {
        MultiME.classLoaded("app.bubblepop.MultiTapInput");
    }

    // the same key again within this time picks the next letter of its group
    private static final long TAP_TIME = 1000L;

    private final String[] keyGroups;
    private final KeyBase keyMap = new KeyCodeMap();
    // each event: its key code and whether it was pressed (0) or released (1)
    private final Vector events = new Vector();

    public volatile boolean pending;
    public int eventType;
    public volatile boolean active;
    public StringBuffer buffer = new StringBuffer();

    private int lastDigit = -1;
    private int letterIndex;
    private long lastTap;

    /**
     * @param groups the letters of each digit key, group n belonging to key n, separated by '^'
     */
    public MultiTapInput(final String groups) {
        final CharSplitter splitter = new CharSplitter(groups, '^');
        this.keyGroups = new String[splitter.remaining];
        for (int i = 0; i < this.keyGroups.length; ++i) {
            this.keyGroups[i] = splitter.next();
        }
    }

    public synchronized void pressKey(final int keyCode) {
        if (this.active && keyCode >= '0' && keyCode <= '9') {
            tap(keyCode - '0');
            return;
        }
        this.lastDigit = -1;
        add(keyCode, 0);
    }

    public synchronized void releaseKey(final int keyCode) {
        if (this.active && keyCode >= '0' && keyCode <= '9') {
            return;
        }
        add(keyCode, 1);
    }

    private void tap(final int digit) {
        final String letters = this.keyGroups[digit];
        final long now = System.currentTimeMillis();
        if (digit == this.lastDigit && now - this.lastTap < TAP_TIME && this.buffer.length() > 0) {
            this.letterIndex = (this.letterIndex + 1) % letters.length();
            this.buffer.setCharAt(this.buffer.length() - 1, letters.charAt(this.letterIndex));
        } else {
            this.letterIndex = 0;
            this.buffer.append(letters.charAt(0));
        }
        this.lastDigit = digit;
        this.lastTap = now;
    }

    private void add(final int keyCode, final int type) {
        this.events.addElement(new int[] { keyCode, type });
        this.pending = true;
    }

    /**
     * Takes the next key event: device codes through the key map, digits, '*' and '#' as themselves;
     * eventType tells whether it was pressed (0) or released (1).
     */
    public synchronized char nextKey() {
        if (this.events.isEmpty()) {
            this.pending = false;
            return '\b';
        }
        final int[] event = (int[]) this.events.elementAt(0);
        this.events.removeElementAt(0);
        this.eventType = event[1];
        this.pending = !this.events.isEmpty();
        return event[0] < 0 ? this.keyMap.mapKey(event[0]) : (char) event[0];
    }

    public synchronized void reset() {
        this.events.removeAllElements();
        this.pending = false;
    }

    public synchronized void setActive(final boolean active) {
        this.active = active;
        this.lastDigit = -1;
    }
}

package app.bubblepop;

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
    private final int[] codes = new int[64];
    private final int[] types = new int[64];
    private int first;
    private int count;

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
        if (this.count == this.codes.length) {
            return;
        }
        final int slot = (this.first + this.count) % this.codes.length;
        this.codes[slot] = keyCode;
        this.types[slot] = type;
        ++this.count;
        this.pending = true;
    }

    /**
     * Takes the next key event: device codes through the key map, digits, '*' and '#' as themselves;
     * eventType tells whether it was pressed (0) or released (1).
     */
    public synchronized char nextKey() {
        if (this.count == 0) {
            this.pending = false;
            return '\b';
        }
        final int keyCode = this.codes[this.first];
        this.eventType = this.types[this.first];
        this.first = (this.first + 1) % this.codes.length;
        --this.count;
        this.pending = this.count > 0;
        return keyCode < 0 ? this.keyMap.mapKey(keyCode) : (char) keyCode;
    }

    public synchronized void reset() {
        this.first = 0;
        this.count = 0;
        this.pending = false;
    }

    public synchronized void setActive(final boolean active) {
        this.active = active;
        this.lastDigit = -1;
    }
}

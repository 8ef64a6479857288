package app.bubblepop;

import multime.MultiME;

/**
 * The loading thread: while BubbleCanvas.loading is set, it keeps the loading screen drawn
 * and its keys read, since the game thread is busy loading and then waits for a key.
 */
public final class MClosure extends Thread {

    static {
        MultiME.classLoaded("app.bubblepop.MClosure");
    }

    // the thread of the latest loading screen; an earlier one stops, so that one thread reads the keys
    private static volatile MClosure current;

    private final BubbleCanvas canvas;

    public MClosure(BubbleCanvas canvas) {
        this.canvas = canvas;
        current = this;
    }

    public void run() {
        while (BubbleCanvas.loading && current == this) {
            canvas.processInput();
            // once a key has ended the loading the game thread draws again: two threads must not repaint at once
            if (!BubbleCanvas.loading) {
                break;
            }
            canvas.redraw();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

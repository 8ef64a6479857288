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

    private final BubbleCanvas canvas;

    public MClosure(BubbleCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (BubbleCanvas.loading) {
            canvas.processInput();
            canvas.redraw();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

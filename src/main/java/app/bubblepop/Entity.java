/*
 * Models one bubble that travels along the level path and keeps static counts of the bubbles in
 * play. Each Entity is a node of a doubly linked list headed by LevelGame.bubbleList. draw turns
 * the bubble's tile number into x and y on LevelGame.pathPoints before painting it. State changes
 * are staged in nextState and committed by updateState, which times explosions (state 5) and
 * unlinks the node through remove when it reaches state 6.
 */
package app.bubblepop;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Entity {
    public static int activeCount;
    public static int liveCount;

    /**
     * State 6 means removed and unlinked, state 5 is the timed explosion, and draw does not
     * reposition bubbles in state 1.
     */
    public int state;
    public int nextState;
    public int col;
    public int tile;
    public int icon;
    public int x;
    public int y;
    public long timeout;
    public Entity next;
    public Entity prev;

    static {
        MultiME.classLoaded("z.e");
        activeCount = 0;
        liveCount = 0;
    }

    public Entity(int state, int col, int tile, int x, int y, int icon) {
        init(state, col, tile, x, y, icon);
    }

    public final void init(int state, int col, int tile, int x, int y, int icon) {
        this.state = state;
        this.nextState = state;
        this.col = col;
        this.tile = tile;
        this.x = x;
        this.y = y;
        this.icon = icon;
        // Removed entities are not counted, and state 1 bubbles are left out of activeCount;
        // liveCount falls again in remove.
        if (this.state != 6) {
            liveCount++;
            if (this.state != 1) {
                activeCount++;
            }
        }
    }

    public final void updatePosition() {
        // At or past the last tile, the bubble is clamped to the final point of the path.
        if (tile >= LevelGame.pathLength - 1) {
            x = LevelGame.pathPoints[LevelGame.pathPoints.length - 2];
            y = LevelGame.pathPoints[LevelGame.pathPoints.length - 1];
            return;
        }
        // Each path segment spans six tiles, and pathPoints holds flat x,y pairs. Tile 14 gives
        // frac = (2 << 10) / 6 = 341 of 1024 and idx = 4. That places the bubble about a third of
        // the way from (pathPoints[4], pathPoints[5]) to (pathPoints[6], pathPoints[7]).
        int frac = (tile % 6 << 10) / 6;
        int idx = (tile / 6) << 1;
        x = LevelGame.lerp(LevelGame.pathPoints[idx], LevelGame.pathPoints[idx + 2], 0L, 1024L, frac);
        y = LevelGame.lerp(LevelGame.pathPoints[idx + 1], LevelGame.pathPoints[idx + 3], 0L, 1024L, frac);
    }

    public static final void drawBubble(Graphics g, int x, int y, int col) {
        // Anchor 3 is HCENTER | VCENTER, so x and y are the centre. Colour -3 picks bomb sprite
        // animation 1, -2 picks animation 0, and -1 picks the multicolour image.
        switch (col) {
            case -3:
                BubbleCanvas.bombSprite.draw(g, 1, LevelGame.elapsedTime, x, y, (byte)0, true);
                break;
            case -2:
                BubbleCanvas.bombSprite.draw(g, 0, LevelGame.elapsedTime, x, y, (byte)0, true);
                break;
            case -1:
                g.drawImage(BubbleCanvas.multiColorImage, x, y, 3);
                break;
            default:
                g.drawImage(BubbleCanvas.bubbleImages[col], x, y, 3);
                break;
        }
    }

    public final void draw(Graphics g, boolean onPath) {
        if (state != 1) {
            if (onPath) {
                updatePosition();
            }
        }
        long remaining = timeout - LevelGame.elapsedTime;
        switch (state) {
            case 5:
                byte v = 0;
                // The explosion plays against the time left until timeout. Colours outside
                // 0..imageCount-2, including the negative special colours, use variant 0.
                if (col >= 0 && col < BubbleCanvas.imageCount - 1) {
                    v = (byte)col;
                }
                BubbleCanvas.explosionSprite.variant = v;
                BubbleCanvas.explosionSprite.draw(g, 0, remaining, x, y, (byte)0, false);
                break;
            default:
                drawBubble(g, x, y, col);
                if (icon != -1) {
                    BubbleCanvas.itemSprite.draw(g, icon, LevelGame.elapsedTime, x, y, (byte)0, true);
                    break;
                }
                break;
        }
    }

    public final void remove() {
        if (state != 6) {
            // Only neighbours that are not already removed are relinked. If this node heads the
            // list, the head moves to next, then to prev, or else the list becomes empty. A second
            // call does nothing because state is already 6.
            if (next != null && next.state != 6) {
                next.prev = prev;
            }
            if (prev != null && prev.state != 6) {
                prev.next = next;
            }
            if (LevelGame.bubbleList == this) {
                if (next != null && next.state != 6) {
                    LevelGame.bubbleList = next;
                } else if (prev != null && prev.state != 6) {
                    LevelGame.bubbleList = prev;
                } else {
                    LevelGame.bubbleList = null;
                }
            }
            liveCount--;
            next = null;
            prev = null;
            state = 6;
        }
    }

    public final void updateState() {
        // An exploding bubble holds any pending change until its timeout passes, and is then
        // removed.
        if (state != nextState || timeout <= LevelGame.elapsedTime) {
            if (state == 5) {
                if (timeout <= LevelGame.elapsedTime) {
                    nextState = 6;
                    remove();
                }
            }
            if (state == 5 && nextState != 6) {
                return;
            }
            state = nextState;
            switch (state) {
                case 5:
                    // The explosion lasts ten times the explosion sprite's first frame time.
                    timeout = LevelGame.elapsedTime + BubbleCanvas.explosionSprite.frameTimes[0] * 10;
                    break;
                case 6:
                    remove();
                    break;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.e");
        activeCount = 0;
        liveCount = 0;
    }

    public static void staticSuperCleaningRoutine() {
        activeCount = 0;
        liveCount = 0;
    }

}

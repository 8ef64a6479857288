package app.bubblepop;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * An animated sprite, loaded from an .aej file: frame width, frame height, variant count and frame
 * count (bytes), each frame's length (a byte, in 10 ms units), the animation count, each animation
 * as its length and its frame numbers (bytes), then a PNG strip holding the frames side by side, one
 * row a variant. Animations are drawn centred on a point; a static frame by its top-left corner.
 */
public final class Sprite {

    static {
        MultiME.classLoaded("app.bubblepop.Sprite");
    }

    // Sprite.TRANS_MIRROR of javax.microedition.lcdui.game
    private static final int TRANS_MIRROR = 2;

    public int[] frameTimes;
    public int variant;
    private byte[][] animations;
    private int frameWidth;
    private int frameHeight;
    private Image frames;

    /**
     * @param palette, cacheFrames, cacheLimit the framework's recolouring and frame cache hints; the game passes
     *        no palette, and MIDP 2.0 draws regions of the one strip, so no cache is built
     */
    public Sprite(final byte[] data, final short[][] palette, final boolean cacheFrames, final int cacheLimit) {
        this.frameWidth = data[0] & 0xff;
        this.frameHeight = data[1] & 0xff;
        final int count = data[3] & 0xff;
        this.frameTimes = new int[count];
        int pos = 4;
        for (int i = 0; i < count; ++i) {
            this.frameTimes[i] = data[pos++] & 0xff;
        }
        this.animations = new byte[data[pos++] & 0xff][];
        for (int a = 0; a < this.animations.length; ++a) {
            this.animations[a] = new byte[data[pos++] & 0xff];
            System.arraycopy(data, pos, this.animations[a], 0, this.animations[a].length);
            pos += this.animations[a].length;
        }
        this.frames = Image.createImage(data, pos, data.length - pos);
    }

    public void draw(final Graphics g, final int anim, final long time, final int x, final int y, final boolean loop) {
        drawDirected(g, anim, time, x, y, (byte) 0, loop);
    }

    public void draw(final Graphics g, final int anim, final long time, final int x, final int y, final byte flip, final boolean loop) {
        drawDirected(g, anim, time, x, y, flip, loop);
    }

    /**
     * Draws the frame of the animation that is showing time ms after its start, mirrored when flip is set.
     *
     * @return the frame's place in the animation, or -1 once an animation that does not loop is over
     *         (its last frame is drawn then)
     */
    public int drawDirected(final Graphics g, final int anim, long time, final int x, final int y, final byte flip, final boolean loop) {
        final byte[] animation = this.animations[anim];
        long length = 0;
        for (int i = 0; i < animation.length; ++i) {
            length += this.frameTimes[animation[i]] * 10;
        }
        int shown = animation.length - 1;
        int result = -1;
        if (time < 0) {
            time = 0;
        }
        if (loop || time < length) {
            time %= length;
            for (shown = 0; time >= this.frameTimes[animation[shown]] * 10; ++shown) {
                time -= this.frameTimes[animation[shown]] * 10;
            }
            result = shown;
        }
        drawStatic(g, animation[shown], x - (this.frameWidth >> 1), y - (this.frameHeight >> 1), flip);
        return result;
    }

    public void drawStatic(final Graphics g, final int frame, final int x, final int y, final byte flip) {
        g.drawRegion(this.frames, frame * this.frameWidth, this.variant * this.frameHeight, this.frameWidth, this.frameHeight,
                flip != 0 ? TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

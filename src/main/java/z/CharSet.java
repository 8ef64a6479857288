package z;

/**
 * The character that each glyph of the game's bitmap font stands for.
 */
public interface CharSet {

    char charAt(int index);
}

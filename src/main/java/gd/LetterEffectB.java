package gd;

/**
 * The start-of-range letter mark of the tutorial overlay: a bar `length` wide beside the text
 * (left, top, width, height of the text view), placed by the text offsets (offsetX, offsetY) and
 * grown to `progress` (0..1) of its height.
 */
public class LetterEffectB {
    public final float length;
    public final int left, top, width, height, offsetX, offsetY;
    public final float progress;

    public LetterEffectB(float length, int left, int top, int width, int height, int offsetX, int offsetY, float progress) {
        this.length = length;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.progress = progress;
    }
}

package gd;

/** A rectangle cut into the tutorial overlay: left, top, width and height in pixels. */
public class RectEffect {
    public final int left, top, width, height;

    public RectEffect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}

package gd;

/** A circle cut into the tutorial overlay: centre and radius in pixels. */
public class CircleEffect {
    public final int centerX, centerY, radius;

    public CircleEffect(int centerX, int centerY, int radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }
}

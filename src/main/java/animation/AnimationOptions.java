package animation;

/** Settings of a ViewAnimation: its duration in ms and its direction. */
public class AnimationOptions {

    private long duration = 300L;
    private AnimationDirection direction = AnimationDirection.IN;

    public AnimationOptions setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationOptions setDirection(AnimationDirection direction) {
        this.direction = direction;
        return this;
    }

    public long getDuration() { return duration; }

    public AnimationDirection getDirection() { return direction; }
}

package animation;

/** Whether a view animation brings its view in (fades and slides it into place) or takes it out. */
public enum AnimationDirection {
    IN, OUT
}

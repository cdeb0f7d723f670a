package unnamed;

/**
 * The frame ids an animation plays in order.
 */
public final class AnimSequence {
    public int[] frameIds;
    public int frameCount;
}

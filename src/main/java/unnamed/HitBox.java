package unnamed;

/**
 * A rectangle: a piece's source rectangle in its sheet image, or a frame's box relative to the
 * sprite's position.
 */
public final class HitBox {
    public int x;
    public int y;
    public int width;
    public int height;
}

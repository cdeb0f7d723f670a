package unnamed;

/**
 * One frame of a sheet: its parts, each a piece of one layer drawn at an offset with a transform,
 * and the boxes that collisions use.
 */
public final class AnimFrame {
    public int partCount;
    public int[] partLayers;
    public int[] partIndices;
    public int[] partX;
    public int[] partY;
    public int[] partTransforms;
    public HitBox bodyBox;
    public HitBox hitBox;
    public HitBox attackBox;
    public boolean hasAttackBox;
}

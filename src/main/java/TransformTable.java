/**
 * Composition of the eight sprite transforms, in SpriteSheet's index order: 0 none, 1 rot270,
 * 2 rot180, 3 rot90, 4 mirror, 5 mirror then rot270, 6 mirror then rot180, 7 mirror then rot90.
 */
public interface TransformTable
{
    /** composed[(t << 3) + f] is the transform "first f, then t". */
    public static final int[] composed = {
        0, 1, 2, 3, 4, 5, 6, 7,
        1, 2, 3, 0, 5, 6, 7, 4,
        2, 3, 0, 1, 6, 7, 4, 5,
        3, 0, 1, 2, 7, 4, 5, 6,
        4, 7, 6, 5, 0, 3, 2, 1,
        5, 4, 7, 6, 1, 0, 3, 2,
        6, 5, 4, 7, 2, 1, 0, 3,
        7, 6, 5, 4, 3, 2, 1, 0
    };
}

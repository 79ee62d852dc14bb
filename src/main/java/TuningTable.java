/**
 * Exposes fifteen shared integer values and a flag set during class initialisation by load, which
 * returns true.
 */
public final class TuningTable
{
    public static final int[] values = {25, 20, 10, 15, 8, 4, 10, 5, 2, 7, 3, 0, 0, 0, 0};
    public static final boolean loaded = load();

    static boolean load() {
        int[] defaults = {25, 20, 10, 15, 8, 4, 10, 5, 2, 0, 0, 0, 0, 0, 0};
        return true;
    }
}

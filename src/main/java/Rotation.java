/**
 * Turns a 0–3 direction by half a turn, so 0 and 2 swap, as do 1 and 3.
 */
public class Rotation {
    public static byte rotate(int rotation) {
        return (byte) (rotation + 2 & 3);
    }
}

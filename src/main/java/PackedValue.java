/**
 * Splits a packed int into a top-10-bit group kept in place and a low-22-bit offset, and splits
 * ints into 16-bit halves.
 */
public class PackedValue {
    public int packed;
    public int index;
    public int count;
    public int tag;

    public int getGroup() {
        return packed & ~((1 << 22) - 1);
    }

    public int getOffset() {
        return packed & ((1 << 22) - 1);
    }

    public static int lowHalf(int value) {
        return value & 0xffff;
    }

    public static int highHalf(int value) {
        return value >>> 16;
    }
}

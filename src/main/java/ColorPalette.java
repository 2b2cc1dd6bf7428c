/**
 * Shared static table of three int palette entries and two sizes.
 */
public class ColorPalette {
   public static int[] palette = new int[]{16777215, 3851937, 3080105};
   public static int primarySize = 11;
   public static int secondarySize = 11;
}

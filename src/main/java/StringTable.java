/**
 * Readers for string and image tables in the game's data files.
 */
public class StringTable {
    /**
     * A short count, then that many UTF strings (each a short length and its bytes), the layout
     * LangStrings.loadDemo skips over.
     */
    public static String[] readStrings(DataReader reader) {
        String[] strings = new String[reader.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = reader.readUTF();
        }
        return strings;
    }

    /**
     * One image entry: a byte span (how many entries from index share the image, at least 1), an
     * int length and that many bytes of PNG data, stored at sprites[index]. id goes to
     * Platform.createImage.
     */
    public static void loadSprites(DataReader reader, Sprite[] sprites, byte[] spans, int index, int id) {
        spans[index] = reader.readByte();
        byte[] data = new byte[reader.readInt()];
        reader.readFully(data);
        sprites[index] = Platform.createImage(id, data, 0, data.length);
    }
}

/*
 * Reads the glyph tables of a bitmap font and draws or measures text by font index. setLanguage
 * picks a font resource path and the code point ranges of upper and lower case letters for a
 * language code, and clears cached glyph sprites when the path changes. load calls setLanguage
 * first, then reads glyph sprites, strings, a byte block and per-glyph attribute records from a
 * DataReader in a fixed order. Measuring and drawing delegate to GlyphFont and the Platform
 * painter, and drawString stages text in one shared static char buffer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    public static int glyphCount;
    private static Sprite[] glyphs;
    /**
     * Per glyph, the number of consecutive glyphs, starting there, that were filled from a single
     * entry; load advances by it.
     */
    private static byte[] glyphSpans;
    /**
     * Letter code point ranges with inclusive ends. The ranges are end minus start, so the default
     * Latin ranges are 25 each and totalRange is 50.
     */
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    private static int upperRange = upperEnd - upperStart;
    private static int lowerRange = lowerEnd - lowerStart;
    private static int totalRange = upperRange + lowerRange;
    private static String familyName;
    private static String styleName;
    private static byte[] extraData;
    private static String[] names;
    private static byte[] glyphOffset;
    private static byte[] glyphWidth;
    private static byte[] glyphPadLeft;
    private static byte[] glyphPadRight;
    private static byte[] glyphBaseline;
    private static byte[][] glyphBitmaps;
    private static boolean[] glyphItalic;
    private static boolean[] glyphSkip;
    private static byte[] glyphHeight;
    public static byte[] glyphKerning;
    public static String currentFontPath;
    public static final int cellWidth = ColorPalette.secondarySize + 4;
    public static final int cellHeight = ColorPalette.primarySize + 2;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Grows to fit the longest string drawn so far and is never shrunk.
     */
    private static char[] charBuffer = new char[64];

    public static boolean setLanguage(String language) {
        // Only "el", "ru" and "de" are matched; any other code, including the default, uses the
        // base font path with Latin ranges. language must not be null. For "ru", upperRange and
        // lowerRange are 31 each, so totalRange is 62.
        String path = null;
        if (language.equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (language.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else if (language.equals("de")) {
            path = "/font__de";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        upperRange = upperEnd - upperStart;
        lowerRange = lowerEnd - lowerStart;
        totalRange = upperRange + lowerRange;
        // Returns true when the path differs from the last one; the first call always does, since
        // currentFontPath starts null. The glyph array keeps its length, and only its entries are
        // nulled.
        boolean changed = !path.equals(currentFontPath);
        if (changed && glyphs != null && glyphs.length > 0) {
            for (int idx = glyphs.length - 1; idx > -1; --idx) {
                glyphs[idx] = null;
            }
        }
        currentFontPath = path;
        return changed;
    }

    public static void load(DataReader reader, String language) {
        TextUtil.setLanguage(language);
        glyphCount = reader.readShort();
        glyphs = new Sprite[glyphCount];
        glyphSpans = new byte[glyphCount];
        // loadSprites fills glyphSpans[idx], so each block advances the index past all the glyphs
        // it loaded.
        for (int idx = 0; idx < glyphCount; idx += glyphSpans[idx]) {
            StringTable.loadSprites(reader, glyphs, glyphSpans, idx, -1);
        }
        familyName = reader.readUTF();
        styleName = reader.readUTF();
        extraData = new byte[reader.readShort()];
        if (extraData.length > 0) {
            reader.readFully(extraData);
        }
        // This short and the one read below are consumed only to keep the reader aligned.
        reader.readShort();
        TextUtil.names = new String[glyphCount];
        glyphWidth = new byte[glyphCount];
        glyphOffset = new byte[glyphCount];
        glyphPadLeft = new byte[glyphCount];
        glyphPadRight = new byte[glyphCount];
        glyphBaseline = new byte[glyphCount];
        glyphItalic = new boolean[glyphCount];
        glyphSkip = new boolean[glyphCount];
        glyphBitmaps = new byte[glyphCount][];
        glyphKerning = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        reader.readShort();
        for (int idx = 0; idx < glyphCount; ++idx) {
            int span = glyphSpans[idx];
            names[idx] = reader.readUTF();
            glyphItalic[idx] = false;
            glyphBitmaps[idx] = null;
            glyphKerning[idx] = 0;
            int count = reader.readShort();
            // Each attribute record starts with a type byte, and a later record of the same type
            // overwrites an earlier one. For example, type 4 after type 1 replaces the width taken
            // from bitmap bytes 3 and 4. Unknown types read no payload.
            while (--count >= 0) {
                switch (reader.readByte()) {
                    case 0: {
                        glyphItalic[idx] = reader.readBoolean();
                        break;
                    }
                    case 1: {
                        short size = reader.readShort();
                        glyphBitmaps[idx] = new byte[size];
                        if (size > 0) {
                            reader.readFully(glyphBitmaps[idx]);
                        }
                        // A bitmap record must hold at least 5 bytes, because bytes 3 and 4 give
                        // the width and byte 2 the fallback height.
                        glyphWidth[idx] = (byte)(glyphBitmaps[idx][3] + glyphBitmaps[idx][4]);
                        break;
                    }
                    case 2: {
                        glyphKerning[idx] = reader.readByte();
                        break;
                    }
                    case 3: {
                        glyphBaseline[idx] = reader.readByte();
                        break;
                    }
                    case 4: {
                        glyphWidth[idx] = reader.readByte();
                        break;
                    }
                    case 5: {
                        glyphPadLeft[idx] = reader.readByte();
                        break;
                    }
                    case 6: {
                        glyphPadRight[idx] = reader.readByte();
                        break;
                    }
                    case 7: {
                        TextUtil.glyphSkip[idx] = reader.readByte() != 0;
                        break;
                    }
                    case 8: {
                        glyphHeight[idx] = reader.readByte();
                    }
                }
            }
            // A missing or non-positive height falls back to bitmap byte 2, so such a glyph needs
            // a bitmap record.
            if (glyphHeight[idx] <= 0) {
                TextUtil.glyphHeight[idx] = TextUtil.glyphBitmaps[idx][2];
            }
            // glyphs sharing one entry copy the attributes of the first
            while (span > 1) {
                TextUtil.names[++idx] = TextUtil.names[idx - 1];
                TextUtil.glyphWidth[idx] = TextUtil.glyphWidth[idx - 1];
                TextUtil.glyphOffset[idx] = TextUtil.glyphOffset[idx - 1];
                TextUtil.glyphItalic[idx] = TextUtil.glyphItalic[idx - 1];
                TextUtil.glyphBitmaps[idx] = TextUtil.glyphBitmaps[idx - 1];
                TextUtil.glyphKerning[idx] = TextUtil.glyphKerning[idx - 1];
                TextUtil.glyphHeight[idx] = TextUtil.glyphHeight[idx - 1];
                TextUtil.glyphPadLeft[idx] = TextUtil.glyphPadLeft[idx - 1];
                TextUtil.glyphPadRight[idx] = TextUtil.glyphPadRight[idx - 1];
                TextUtil.glyphBaseline[idx] = TextUtil.glyphBaseline[idx - 1];
                TextUtil.glyphSkip[idx] = TextUtil.glyphSkip[idx - 1];
                --span;
            }
        }
    }

    public static int getFontHeight(int fontIndex) {
        return GlyphFont.getFontHeight(Platform.fonts[fontIndex]);
    }

    public static int getStringWidth(int fontIndex, String s) {
        return GlyphFont.stringWidth(Platform.fonts[fontIndex], s);
    }

    public static int getCharWidth(int fontIndex, char c) {
        return GlyphFont.charWidth(Platform.fonts[fontIndex], c);
    }

    public static int getCharsWidth(int fontIndex, char[] chars, int start, int end) {
        return GlyphFont.charsWidth(Platform.fonts[fontIndex], chars, start, end);
    }

    public static void drawChars(int fontIndex, char[] chars, int start, int end, int x, int y, int anchor) {
        StringBuffer buffer = new StringBuffer();
        for (int k = start; k < end; ++k) {
            buffer.append(chars[k]);
        }
        // BOTTOM lifts y by the full font height and VCENTER by half of it; RIGHT and HCENTER
        // shift x the same way by the text width. For example, a 40-pixel run centred at x 100
        // starts at 80.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= TextUtil.getFontHeight(fontIndex);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= TextUtil.getFontHeight(fontIndex) >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= TextUtil.getCharsWidth(fontIndex, chars, start, end);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= TextUtil.getCharsWidth(fontIndex, chars, start, end) >> 1;
        }
        Painter painter = Platform.getPainter();
        // Text colour comes from Platform.fontColors for this font.
        painter.setColor(Platform.fontColors[fontIndex]);
        // Drawing is always anchored top-left after the manual adjustment, one pixel above the
        // computed y.
        painter.drawText(fontIndex, chars, start, end, x, y - 1, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(int fontIndex, String s, int x, int y, int anchor) {
        // Stages s in the shared buffer and draws chars 0 to length from it.
        int length = TextUtil.copyToCharBuffer(s);
        TextUtil.drawChars(fontIndex, charBuffer, 0, length, x, y, anchor);
    }

    private static int copyToCharBuffer(String s) {
        int count = s.length();
        // The buffer is replaced with one of exactly the string's length when too small, and old
        // contents beyond count are left as they are.
        if (charBuffer.length < count) {
            charBuffer = new char[count];
        }
        s.getChars(0, count, charBuffer, 0);
        return count;
    }
}

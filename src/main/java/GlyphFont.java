/*
 * Draws and measures text with bitmap glyphs in place of MIDP Font rendering. The static
 * initializer reads every table from one resource. A Font's face, style and size pick a style
 * index, which selects the line height and baseline and one bit in each glyph variant's record.
 * Characters are found by binary search; those not in the table fall back to the Font itself.
 * Drawing unpacks 2-bit pixels through a palette chosen by the current colour into the shared
 * rgbBuffer and calls drawRGB.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {
	/**
	 * Sized by the first int in the resource; it must hold four pixels per data byte of the
	 * largest glyph bitmap.
	 */
	private static int[] rgbBuffer;
	private static byte[] baselineTable;
	private static byte[] lineHeightTable;
	private static byte[] styleIndexTable;
	private static char[] charCodes;
	private static byte[][][] glyphBitmaps;
	private static Image[][] glyphImages;
	private static boolean[][] glyphCached;
	private static int transparentColor;
	private static int ascentOffset;
	/**
	 * widthIndex, heightIndex and advanceIndex are byte positions inside each variant record, and
	 * pixel data starts just after heightIndex.
	 */
	private static int widthIndex;
	private static int heightIndex;
	private static int advanceIndex;
	private static int[] grayPalette;
	private static int[] invertPalette;
	private static int[] bluePalette;

	static {
		// Entry 0 of each palette has alpha 0, so with drawRGB's processAlpha set those pixels are
		// not drawn.
		grayPalette = new int[] { 0, -10027060, -16757146, -13697111 };
		invertPalette = new int[] { 0, -1, -16663095, -1 };
		bluePalette = new int[] { 0, -10030337, -16757146, -13697537 };
		// The resource order is fixed: buffer size, style table, line height table, baseline table,
		// sorted char codes, glyph variants, cache sizes, then five ints.
		final InputStream inputStream = "".getClass().getResourceAsStream("/com.yi.qu.font.res");
		// If the resource is missing or a read fails, the exception is printed and every table not
		// yet read stays null.
		final DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			int count = dataInputStream.readInt();
			GlyphFont.rgbBuffer = new int[count];
			count = dataInputStream.readInt();
			dataInputStream.readFully(GlyphFont.styleIndexTable = new byte[count], 0, count);
			count = dataInputStream.readInt();
			dataInputStream.readFully(GlyphFont.lineHeightTable = new byte[count], 0, count);
			count = dataInputStream.readInt();
			dataInputStream.readFully(GlyphFont.baselineTable = new byte[count], 0, count);
			count = dataInputStream.readInt();
			GlyphFont.charCodes = new char[count];
			for (int i = 0; i < GlyphFont.charCodes.length; ++i) {
				GlyphFont.charCodes[i] = dataInputStream.readChar();
			}
			count = dataInputStream.readInt();
			GlyphFont.glyphBitmaps = new byte[count][][];
			for (int i = 0; i < GlyphFont.glyphBitmaps.length; ++i) {
				final int variantCount = dataInputStream.readInt();
				GlyphFont.glyphBitmaps[i] = new byte[variantCount][];
				for (int j = 0; j < GlyphFont.glyphBitmaps[i].length; ++j) {
					final int size = dataInputStream.readInt();
					dataInputStream.readFully(GlyphFont.glyphBitmaps[i][j] = new byte[size], 0, size);
				}
			}
			count = dataInputStream.readInt();
			GlyphFont.glyphCached = new boolean[count][];
			GlyphFont.glyphImages = new Image[GlyphFont.glyphCached.length][];
			for (int i = 0; i < GlyphFont.glyphCached.length; ++i) {
				final int cacheSize = dataInputStream.readInt();
				GlyphFont.glyphCached[i] = new boolean[cacheSize];
				GlyphFont.glyphImages[i] = new Image[cacheSize];
			}
			// Forced opaque so it can be compared directly with the opaque graphics colour in
			// drawGlyph.
			GlyphFont.transparentColor = (0xFF000000 | dataInputStream.readInt());
			GlyphFont.ascentOffset = dataInputStream.readInt();
			GlyphFont.advanceIndex = dataInputStream.readInt();
			GlyphFont.widthIndex = dataInputStream.readInt();
			GlyphFont.heightIndex = dataInputStream.readInt();
			dataInputStream.close();
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}

	private static final int styleIndex(final Font font) {
		// The MIDP constants are face 0/32/64, style bits 1/2/4 and size 0/8/16, so the index runs
		// up to 87; bold system medium gives 0|1|0 = 1. The underline bit is cleared, so
		// underlined text uses the plain style's entries.
		return GlyphFont.styleIndexTable[font.getFace() | (font.getStyle() & ~Font.STYLE_UNDERLINED) | font.getSize()];
	}

	/**
	 * charCodes must be sorted ascending, and -1 means the character is absent. The + binds before
	 * >>, so mid is (low + high) / 2.
	 */
	private static final int findCharIndex(final char c) {
		int low = 0;
		int high = GlyphFont.charCodes.length - 1;
		while (low <= high) {
			final int mid = low + high >> 1;
			if (GlyphFont.charCodes[mid] < c) {
				low = mid + 1;
			}
			else if (GlyphFont.charCodes[mid] > c) {
				high = mid - 1;
			}
			else {
				return mid;
			}
		}
		return -1;
	}

	public static final int getFontHeight(final Font font) {
		return GlyphFont.lineHeightTable[styleIndex(font)];
	}

	public static final int charWidth(final Font font, final char c) {
		return glyphWidth(font, findCharIndex(c), styleIndex(font), c);
	}

	public static final int charsWidth(final Font font, final char[] array, final int offset, final int length) {
		return measureChars(font, styleIndex(font), array, offset, length);
	}

	public static final int stringWidth(final Font font, final String s) {
		return measureString(font, styleIndex(font), s, 0, s.length());
	}

	private static final int glyphWidth(final Font font, final int glyph, final int style, final char c) {
		if (glyph < 0) {
			return font.charWidth(c);
		}
		final int length = GlyphFont.glyphBitmaps[glyph].length;
		// The style selects byte style >> 3 and bit style & 7; style 10 gives byte 1 with mask 4.
		// The first variant with that bit wins, and none is an error.
		final int byteIndex = style >> 3;
		final int bitMask = 1 << style - (byteIndex << 3);
		for (int i = 0; i < length; ++i) {
			if ((GlyphFont.glyphBitmaps[glyph][i][byteIndex] & bitMask) != 0x0) {
				return GlyphFont.glyphBitmaps[glyph][i][GlyphFont.advanceIndex];
			}
		}
		throw new RuntimeException("font type is no defined");
	}

	private static final int measureChars(final Font font, final int style, final char[] array, int offset, final int length) {
		int width = 0;
		final int end = offset + length;
		while (offset < end) {
			width += glyphWidth(font, findCharIndex(array[offset]), style, array[offset]);
			++offset;
		}
		return width;
	}

	private static final int measureString(final Font font, final int style, final String s, int i, final int length) {
		int width = 0;
		final int end = i + length;
		while (i < end) {
			final char ch;
			width += glyphWidth(font, findCharIndex(ch = s.charAt(i)), style, ch);
			++i;
		}
		return width;
	}

	public static final void drawChars(final Graphics graphics, final char[] array, final int offset, final int length, int x, int y, final int anchor) {
		final Font font = graphics.getFont();
		final int styleIndex = styleIndex(font);
		if ((anchor & Graphics.RIGHT) != 0x0) {
			x -= measureChars(font, styleIndex, array, offset, length);
		}
		else if ((anchor & Graphics.HCENTER) != 0x0) {
			// With no horizontal anchor bit, x is left-aligned; with no vertical bit, TOP is
			// assumed.
			x -= measureChars(font, styleIndex, array, offset, length) >>> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0x0) {
			y -= GlyphFont.lineHeightTable[styleIndex];
		}
		else if ((anchor & Graphics.VCENTER) != 0x0) {
			y -= GlyphFont.lineHeightTable[styleIndex] >>> 1;
		}
		else if ((anchor & Graphics.BASELINE) != 0x0) {
			y -= GlyphFont.baselineTable[styleIndex];
		}
		int index = offset;
		final int end = offset + length;
		while (index < end) {
			// drawGlyph returns the advance, so x moves on by each character's width.
			x += drawGlyph(graphics, findCharIndex(array[index]), styleIndex, array[index], x, y);
			++index;
		}
	}

	private static final int drawGlyph(final Graphics graphics, final int glyph, final int style, final char c, int x, int y) {
		final Font font = graphics.getFont();
		final byte lineHeight = GlyphFont.lineHeightTable[style];
		if (glyph < 0) {
			// The fallback centres the system font's height inside this style's line height.
			graphics.drawChar(c, x, y + (lineHeight - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			return font.charWidth(c);
		}
		final int length = GlyphFont.glyphBitmaps[glyph].length;
		final int byteIndex = style >> 3;
		final int bitMask = 1 << style - (byteIndex << 3);
		for (int i = 0; i < length; ++i) {
			if ((GlyphFont.glyphBitmaps[glyph][i][byteIndex] & bitMask) != 0x0) {
				final int advance = GlyphFont.glyphBitmaps[glyph][i][GlyphFont.advanceIndex];
				byte[] bitmap;
				// a negative width entry points to the variant whose bitmap is shared
				if (GlyphFont.glyphBitmaps[glyph][i][GlyphFont.widthIndex] < 0) {
					bitmap = GlyphFont.glyphBitmaps[glyph][i = -GlyphFont.glyphBitmaps[glyph][i][GlyphFont.widthIndex]];
				}
				else {
					bitmap = GlyphFont.glyphBitmaps[glyph][i];
				}
				final int height = bitmap[GlyphFont.heightIndex];
				final int width = bitmap[GlyphFont.widthIndex];
				// The glyph is centred in its advance cell and line: an advance of 8 with width 6
				// shifts x by 1.
				x += (advance - width >> 1);
				y += (lineHeight - height >> 1);
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipWidth = graphics.getClipWidth();
				final int clipHeight = graphics.getClipHeight();
				// A glyph wholly outside the clip is skipped, but its advance is still returned so
				// layout stays the same.
				if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
					return advance;
				}
				final int color = (0xFF000000 | graphics.getColor());
				if (color == GlyphFont.transparentColor && GlyphFont.glyphImages != null && GlyphFont.glyphImages[glyph][i] != null) {
					graphics.drawImage(GlyphFont.glyphImages[glyph][i], x, y, Graphics.TOP | Graphics.LEFT);
					if (GlyphFont.glyphCached != null) {
						GlyphFont.glyphCached[glyph][i] = true;
					}
					return advance;
				}
				final Runtime runtime = Runtime.getRuntime();
				// Below width × height × 16 bytes free, for example 1920 bytes for a 10×12 glyph,
				// all cached glyph images are dropped and garbage collection is requested.
				if (runtime.freeMemory() < height * width << 4) {
					for (int j = 0; j < GlyphFont.glyphImages.length; ++j) {
						for (int k = 0; k < GlyphFont.glyphImages[j].length; ++k) {
							GlyphFont.glyphImages[j][k] = null;
						}
					}
					System.gc();
				}
				int pos = bitmap.length;
				// The minus binds before the shift, so this is the data byte count times 4. A
				// 20-byte record with heightIndex 3 has 16 data bytes and gives 64 pixels, filled
				// from the end.
				int pixel = bitmap.length - GlyphFont.heightIndex - 1 << 2;
				final int dataStart = GlyphFont.heightIndex + 1;
				// White uses invertPalette, a colour equal to grayPalette's last entry uses
				// bluePalette, and any other colour uses grayPalette.
				final int[] palette = (color == -1) ? GlyphFont.invertPalette : ((color == -13697111) ? GlyphFont.bluePalette : GlyphFont.grayPalette);
				// each byte holds four 2-bit palette indices, unpacked from the end backwards
				while (pos-- > dataStart) {
					final byte packed = bitmap[pos];
					// The low bits fill the later pixel, so the top two bits of each byte are the
					// leftmost of its four pixels.
					GlyphFont.rgbBuffer[--pixel] = palette[packed & 0x3];
					GlyphFont.rgbBuffer[--pixel] = palette[packed >>> 2 & 0x3];
					GlyphFont.rgbBuffer[--pixel] = palette[packed >>> 4 & 0x3];
					GlyphFont.rgbBuffer[--pixel] = palette[packed >>> 6 & 0x3];
				}
				// The scan length equals the width, so the buffer is read as consecutive rows of
				// width pixels.
				graphics.drawRGB(GlyphFont.rgbBuffer, 0, width, x, y, width, height, true);
				if (color == GlyphFont.transparentColor && GlyphFont.glyphImages != null && GlyphFont.glyphCached != null) {
					GlyphFont.glyphCached[glyph][i] = true;
				}
				return advance;
			}
		}
		throw new RuntimeException("font type is no defined");
	}
}

/*
 * Splits a string into lines that fit a width in one font and draws them one below another,
 * optionally centred or right-aligned. setup fixes the font index and vertical offset and reads
 * the font height. setLineSpacing must follow, because lineHeight is only set there and stays 0
 * until then, which would draw every line at the same y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
   private int fontIndex;
   private int y;
   private int ascent;
   private int lineHeight;
   public static Vector lines = new Vector();

   public void setup(int fontIndex, int y, Sprite sprite) {
      this.fontIndex = fontIndex;
      this.ascent = TextUtil.getFontHeight(this.fontIndex);
      this.y = y;
   }

   public int getTextHeight(String text, int maxWidth) {
      // Height is the line count times the line pitch held in lineHeight. For example, 3 lines at a
      // pitch of 14 give 42.
      return wrapText(this.fontIndex, text, maxWidth).length * this.lineHeight;
   }

   public int getLineHeight() {
      return this.lineHeight;
   }

   public int getTextWidth(String text) {
      return this.measureText(text);
   }

   public void reset(int value) {
   }

   public void setLineSpacing(int spacing) {
      // The pitch is font height plus spacing: a height of 12 and spacing 2 give lineHeight 14.
      this.lineHeight = this.ascent + spacing;
   }

   public int getLineSpacing() {
      // Gives back the spacing last passed to setLineSpacing.
      return this.lineHeight - this.ascent;
   }

   public void drawWrapped(Painter painter, String text, int x, int top, int maxWidth, int height, int anchor) {
      String[] wrapped = wrapText(this.fontIndex, text, maxWidth);

      for(int line = 0; line < wrapped.length; ++line) {
         this.drawLine(painter, wrapped[line], x, line * this.lineHeight + top, maxWidth, top + height, anchor);
      }

   }

   // '^' forces a line break; otherwise a line is broken once its width in font fontIndex reaches
   // maxWidth.
   public static String[] wrapText(int fontIndex, String text, int maxWidth) {
      try {
         // Text that fits and has no '^' comes back whole as a one-element array, and the shared
         // lines Vector is not touched.
         if(TextUtil.getStringWidth(fontIndex, text) <= maxWidth && text.indexOf("^") == -1) {
            String[] single = new String[1];
            single[0] = text;
            return single;
         } else {
            StringBuffer buffer = new StringBuffer();
            char[] chars = text.toCharArray();
            int lineWidth = 0;

            for(int i = 0; i < chars.length; ++i) {
               if(chars[i] == '^') {
                  // A '^' flushes the line only if it holds text, so "a^^b" gives two lines with
                  // no empty one between them.
                  if(lineWidth > 0 || buffer.length() != 0) {
                     lines.addElement(buffer.toString());
                     buffer.delete(0, buffer.length());
                  }

                  lineWidth = 0;
               } else {
                  lineWidth += TextUtil.getCharWidth(fontIndex, chars[i]);
                  // Reaching maxWidth moves the current character to a new line: with maxWidth 20
                  // and every character 6 wide, "abcd" reaches 24 at d, so "abc" is flushed and d
                  // starts the next line at width 6.
                  if(lineWidth >= maxWidth) {
                     lines.addElement(buffer.toString());
                     buffer.delete(0, buffer.length());
                     lineWidth = TextUtil.getCharWidth(fontIndex, chars[i]);
                  }

                  buffer.append(chars[i]);
                  // The final character flushes whatever remains; text ending in '^' was already
                  // flushed there.
                  if(i == chars.length - 1) {
                     lines.addElement(buffer.toString());
                     buffer.delete(0, buffer.length());
                     lineWidth = 0;
                  }
               }
            }

            String[] result = new String[lines.size()];

            for(int i = 0; i < lines.size(); ++i) {
               result[i] = (String)lines.elementAt(i);
            }

            lines.removeAllElements();
            return result;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public int measureText(String text) {
      return TextUtil.getStringWidth(this.fontIndex, text);
   }

   public void drawLine(Painter painter, String text, int x, int lineY, int maxWidth, int bottom, int anchor) {
      if((anchor & 2) != 0) {
         // Bit 2 centres the line by adding half the free width, so maxWidth 100, text width 40
         // and x 10 give 40; bit 2 wins when bit 4 is also set.
         x += maxWidth - this.measureText(text) >> 1;
      } else if((anchor & 4) != 0) {
         // Bit 4 treats x as a right margin: maxWidth 100, text width 40 and x 10 give 50.
         x = maxWidth - this.measureText(text) - x;
      }

      TextUtil.drawString(this.fontIndex, text, x, lineY + this.y, Graphics.TOP | Graphics.LEFT);
      painter.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }
}

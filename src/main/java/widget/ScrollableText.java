/*
 * Wraps a text to a fixed width once in setText and then draws only the lines that fall in a
 * clipped window, scrolling by three quarters of the window height per key. scrollY is zero or
 * negative and shifts the text upward; updateRange turns it into the first and last line indexes
 * to draw. scrollMode 1 adds up and down arrow boxes beside the text, and mode 2 also adds a
 * scroll bar between them. DialogPanel calls the static drawWrappedText directly.
 */
package widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import util.GraphicsUtil;

public final class ScrollableText {
   private int scrollMode;
   private int width;
   private int height;
   private int lineHeight;
   private int scrollY;
   private int contentHeight;
   private String[] lines;
   private int firstLine;
   private int lastLine;
   /**
    * One font shared by every instance, for both wrapping and drawing.
    */
   private static Font font = GraphicsUtil.smallBoldFont;

   public ScrollableText(int width, int height, int scrollMode) {
      this.scrollMode = scrollMode;
      this.width = width;
      this.height = height;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setText(String text) {
      this.lines = wrapText(text, this.width, font);
      // Each line takes one pixel more than the font height, and contentHeight drops the gap after
      // the last line, so 5 lines of a 12-pixel font give 64.
      this.lineHeight = (1 + font.getHeight());
      this.contentHeight = this.lines.length * this.lineHeight - 1;
      this.scrollY = 0;
      // setText must precede paint and scroll, since both read lines and lineHeight.
      this.updateRange();
   }

   private void updateRange() {
      // Example: lineHeight 13, scrollY -40 and height 60 give firstLine 3 and lastLine 3 + 4 + 1
      // = 8, then capped to the last line index.
      this.firstLine = -this.scrollY / this.lineHeight;
      this.lastLine = this.firstLine + this.height / this.lineHeight + 1;
      // For empty text, lines has no entries and lastLine becomes -1, so paint draws no lines.
      if (this.lastLine >= this.lines.length) {
         this.lastLine = this.lines.length - 1;
      }

   }

   public final int getVisibleHeight() {
      // Height to reserve: the content height when it fits in the window, otherwise the window
      // height.
      return this.height > this.contentHeight ? this.contentHeight : this.height;
   }

   public final void paint(Graphics g, int x, int y) {
      g.setFont(font);
      // Line positions add scrollY, so lines partly outside the window are cut by this clip, whose
      // width is fixed at 176.
      g.setClip(x, y, 176, this.height);

      for(int i = this.firstLine; i <= this.lastLine; ++i) {
         g.drawString(this.lines[i], x, this.lineHeight * i + y + this.scrollY, Graphics.TOP | Graphics.LEFT);
      }

      // Resets the clip to a fixed 176 by 205 area.
      g.setClip(0, 0, 176, 205);
      if (this.scrollMode > 0) {
         // Decorations start 4 pixels above the text and span height + 8, with the arrows 5 pixels
         // right of the wrapped width.
         y -= 4;
         int frameHeight = this.height + 8;
         int arrowX = x + (this.width + 5);
         if (this.scrollMode == 2) {
            // The bar fills the space between the two 12-pixel arrow boxes.
            drawScrollBar(g, arrowX, y + 12, 12, frameHeight - 24, this.contentHeight, -this.scrollY, this.height);
         }

         // isAtTop is true when scrollY is below zero, that is, when text lies above the window;
         // the arrow then takes the first colour.
         if (this.isAtTop()) {
            drawUpArrow(g, arrowX, y, -10727601 /* dark gray */);
         } else {
            drawUpArrow(g, arrowX, y, -5197648 /* silver */);
         }

         y = y + frameHeight - 12;
         // isAtBottom is true when text remains below the window; the arrow then takes the first
         // colour.
         if (this.isAtBottom()) {
            drawDownArrow(g, arrowX, y, -10727601 /* dark gray */);
         } else {
            drawDownArrow(g, arrowX, y, -5197648 /* silver */);
         }

      }
   }

   public final void scroll(int key) {
      if (key == Canvas.UP) {
         // Example: height 60 moves 45 pixels. Up is clamped at 0, so the first line never moves
         // below the window top.
         this.scrollY += (this.height >> 2) * 3;
         if (this.scrollY > 0) {
            this.scrollY = 0;
         }

         this.updateRange();
      } else if (key == Canvas.DOWN && this.contentHeight > this.height) {
         this.scrollY -= (this.height >> 2) * 3;
         if (this.contentHeight + this.scrollY < this.height) {
            this.scrollY = this.height - this.contentHeight;
         }

         this.updateRange();
      }

   }

   private boolean isAtTop() {
      return this.scrollY < 0;
   }

   private boolean isAtBottom() {
      return this.height - this.scrollY < this.contentHeight;
   }

   private static void drawUpArrow(Graphics g, int x, int y, int color) {
      g.setColor(color);
      g.drawRoundRect(x, y, 12, 12, 4, 4);
      GraphicsUtil.drawTriangle(g, x + 6, y + 1, x + 1, y + 10, x + 10, y + 10);
   }

   private static void drawDownArrow(Graphics g, int x, int y, int color) {
      g.setColor(color);
      g.drawRoundRect(x, y, 12, 12, 4, 4);
      GraphicsUtil.drawTriangle(g, x + 6, y + 10, x + 1, y + 2, x + 10, y + 2);
   }

   public static final void drawScrollBar(Graphics g, int x, int y, int w, int h, int total, int position, int visible) {
      g.setColor(14804197);
      g.fillRect(x, y, w, h);
      g.setColor(-5197648 /* silver */);
      g.drawRect(x, y, w, h);
      if (visible < total) {
         // The thumb is proportional: total 200, position 50, visible 60 and h 100 put it at
         // offset 26 with height 30. When everything fits, only the empty track is drawn.
         int thumbY = position * h / total + 1;
         int thumbHeight = visible * h / total;
         g.setColor(255 /* blue */);
         g.fillRect(x, y + thumbY, w, thumbHeight);
      }

   }

   // draws the text wrapped to width w and returns the number of lines drawn
   public static final int drawWrappedText(Graphics g, int w, int x, int y, int lineGap, char newline, String str) {
      Font textFont = g.getFont();
      int lines = 0;
      int lh = textFont.getHeight();
      int startPos = 0;
      int lineLen = 0;
      int strLen = str.length();
      int y2 = y;
      boolean skipNewline = false;

      // Each line moves down by the font height plus lineGap. A newline at the start of a line is
      // skipped, so repeated newlines add no empty lines.
      while (startPos < strLen) {
         if (str.charAt(startPos) == newline) {
            ++startPos;
            continue;
         }

         // a single character left at the end forms a line of its own
         lineLen = 1;
         // The line grows one character at a time until a newline, the final character or a width
         // overflow. The first and final characters are taken without a width check.
         for (int i = 1; startPos + i < strLen; ++i) {
            if (str.charAt(startPos + i) == newline) {
               lineLen = i;
               skipNewline = true;
               break;
            }

            if (startPos + i == strLen - 1) {
               lineLen = i + 1;
               break;
            }

            if (textFont.substringWidth(str, startPos, i + 1) > w) {
               lineLen = i;
               break;
            }
         }

         g.drawString(str.substring(startPos, startPos + lineLen), x, y2, Graphics.TOP | Graphics.LEFT);
         ++lines;
         startPos += lineLen;
         // The newline that ended the line is consumed, so the next line starts after it.
         if (skipNewline) {
            ++startPos;
            skipNewline = false;
         }

         y2 += lh + lineGap;
      }

      return lines;
   }

   /**
    * Splits text the same way as drawWrappedText, with '\n' as the break character, but collects
    * the lines instead of drawing them.
    */
   private static String[] wrapText(String str, int maxWidth, Font font) {
      Vector lines = new Vector();
      int startPos = 0;
      int strLen = str.length();
      int lineLen = 0;
      boolean skipNewline = false;

      while (startPos < strLen) {
         if (str.charAt(startPos) == '\n') {
            ++startPos;
            continue;
         }

         // a single character left at the end forms a line of its own
         lineLen = 1;
         for (int i = 1; startPos + i < strLen; ++i) {
            if (str.charAt(startPos + i) == '\n') {
               lineLen = i;
               skipNewline = true;
               break;
            }

            if (startPos + i == strLen - 1) {
               lineLen = i + 1;
               break;
            }

            if (font.substringWidth(str, startPos, i + 1) > maxWidth) {
               lineLen = i;
               break;
            }
         }

         lines.addElement(str.substring(startPos, startPos + lineLen));
         startPos += lineLen;
         if (skipNewline) {
            ++startPos;
            skipNewline = false;
         }
      }

      int nLines = lines.size();
      String[] rc = new String[nLines];

      for(int i = 0; i < nLines; ++i) {
         // The Vector is copied into a String array so paint can index lines directly.
         rc[i] = (String)lines.elementAt(i);
      }

      return rc;
   }
}

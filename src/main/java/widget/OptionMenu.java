/*
 * Shows a numbered menu of up to eight options. Rows 0 to 4 are full-width bars stacked every 30
 * pixels, and rows 5 to 7 are small boxes along the bottom at y 160. With more than five options,
 * the bars scroll through the labels circularly via topIndex. A selected label too wide for its
 * bar scrolls left one pixel per paint. setSize must run before paint because it sets the clip
 * width and the scroll start. mode chooses between no icons, one shared iconSprite, and a sprite
 * per option.
 */
package widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.GraphicsUtil;

public final class OptionMenu {
    public static Image icons;
    private String[] labels;
    private FrameSprite[] sprites;
    private int selectedRow;
    private int topIndex;
    private int visibleCount;
    /**
     * Digits for rows 0 to 7; drawNumberBox indexes this array by row, and setLabels keeps the row
     * count at 8 or fewer.
     */
    private static char[] digits = new char[] {'1', '2', '3', '4', '5', '6', '7', '8'};
    private int mode = 0;
    private int width;
    private int height;
    /**
     * Left edge of the label text; a scrolling label restarts from here after each vertical key or
     * clampSelection.
     */
    private int textX = 35;
    private int textClipWidth;
    private int scrollOffset;
    private FrameSprite iconSprite;
    public String[] hints;

    public OptionMenu(String[] options, String[] hints) {
        this.setLabels(options);
        this.hints = hints;
    }

    public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      // The clip width is the space right of the text start, and resetting scrollOffset shows a
      // long label from its beginning.
      this.scrollOffset = this.textX;
      this.textClipWidth = width - this.textX;
    }

    // sets the option labels; at most 8 are shown
    public final void setLabels(String[] labels) {
      this.labels = labels;
      int len = labels.length;
      // With 10 labels visibleCount is 8; labels past the eighth row are reached only by scrolling
      // the bars.
      this.visibleCount = len > 8 ? 8 : len;
    }

    public final void paint(Graphics g) {
      Font font = g.getFont();
      int fontHeight = font.getHeight();
      // Centres text on the bar: a 14-pixel font gives rowOffset 13, so row 1 text runs from y 43
      // to 57 over the bar drawn from 36 to 62.
      int rowOffset = 20 - (fontHeight >> 1);
      // index follows the rows from topIndex and wraps to 0 after the last label, so the list is
      // circular.
      int index = this.topIndex;

      for(int row = 0; row < this.visibleCount; ++row) {
         int y;
         int labelWidth;
         if (row < 5) {
            y = row * 30 + rowOffset;
            if (row == this.selectedRow) {
               // this is a selected list item
               drawNumberBox(g, 5, y, row, true, fontHeight);
               // selection bar
               GraphicsUtil.drawRegion(g, 26, row * 30 + 6, OptionMenu.icons, 0, 0, 151, 26);
               g.setColor(0xffffff);
               // Labels narrower than the clip width are drawn in place; longer ones scroll inside
               // a clip.
               if ((labelWidth = font.stringWidth(this.labels[index])) < this.textClipWidth) {
                  this.drawLabel(g, this.textX, y, index, font);
               } else {
                  // scroll a long line so user can see the rest of the text
                  g.setClip(this.textX, row * 30 + rowOffset, this.textClipWidth, fontHeight);
                  this.drawLabel(g, this.scrollOffset, y, index, font);
                  // The label moves left one pixel per paint. Once its right end passes textX, it
                  // re-enters at x = width.
                  --this.scrollOffset;
                  if (this.scrollOffset + labelWidth < this.textX) {
                     this.scrollOffset = this.width;
                  }

                  // Restores a clip covering the whole width by height area given to setSize.
                  g.setClip(0, 0, this.width, this.height);
               }
            } else {
               drawNumberBox(g, 5, y, row, false, fontHeight);
               // normal background
               GraphicsUtil.drawRegion(g, 26, row * 30 + 6, OptionMenu.icons, 0, 26, 151, 26);
               g.setColor(0xFF);
               this.drawLabel(g, this.textX, y, index, font);
            }

            if (this.mode == 2) {
               // In mode 2 the sprite follows the option index, not the row, so sprites must be at
               // least as long as labels.
               this.sprites[index].draw(g, 30, 7 + row * 30);
            } else if (this.mode == 1) {
               this.iconSprite.draw(g, 30, 7 + row * 30);
            }
         } else {
            // draw number buttons (option #6,#7,#8)
            drawNumberBox(g, 8 + (row - 5) * 55, 160, row, false, fontHeight);
            // Rows 5 to 7 sit 55 pixels apart starting at x 8.
            if (this.mode == 2) {
               this.sprites[index].draw(g, 30 + (row - 5) * 55, 155);
            } else {
               // Labels of three or fewer characters are drawn whole, and longer ones show only
               // their first three.
               g.drawString(this.labels[index].length() < 4 ?
                     labels[index] : labels[index].substring(0, 3),
                     30 + (row - 5) * 55, 161, Graphics.TOP | Graphics.LEFT);
            }
         }

         ++index;
         if (index == this.labels.length) {
            index = 0;
         }
      }

   }

   private void drawLabel(Graphics g, int x, int y, int idx, Font f) {
      g.drawString(this.labels[idx], x, y, Graphics.TOP | Graphics.LEFT);
      // A hint is drawn right after its label in another colour. A non-null hints array must be at
      // least as long as labels.
      if (hints != null && hints[idx] != null) {
         g.setColor(-17854);
         g.drawString(this.hints[idx], x + f.stringWidth(this.labels[idx]), y, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static void drawNumberBox(Graphics g, int x, int y, int number, boolean selected, int size) {
      g.setColor(16777215);
      // The box is one pixel larger than the font height. A selected box gets a blue inner fill
      // with white text, and an unselected one stays white with black text.
      g.fillRoundRect(x, y, size + 1, size + 1, 8, 8);
      if (selected) {
         g.setColor(255);
         g.fillRoundRect(x + 1, y + 1, size - 1, size - 1, 6, 6);
      }

      g.setColor(selected ? 16777215 : 0);
      // The digit is centred in the box.
      g.drawChar(digits[number], x + (size >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
   }

   public final void onKey(int key) {
      switch (key) {
         // With more than five options, moving up from row 0 scrolls the list and wraps topIndex
         // from 0 to the last label. With five or fewer, the selection stops at row 0.
         case Canvas.UP:
            if (this.visibleCount > 5) {
               if (this.selectedRow == 0) {
                  if (this.topIndex == 0) {
                     this.topIndex = this.labels.length - 1;
                  } else {
                     --this.topIndex;
                  }
               } else {
                  --this.selectedRow;
               }
            } else if (this.selectedRow != 0) {
               --this.selectedRow;
            }

            // Any vertical move restarts a scrolling label from its start.
            this.scrollOffset = this.textX;
            break;
         case Canvas.DOWN:
            if (this.visibleCount > 5) {
               // Row 4 is the last bar, so moving down from it scrolls topIndex, wrapping from the
               // last label back to 0.
               if (this.selectedRow == 4) {
                  if (this.topIndex == this.labels.length - 1) {
                     this.topIndex = 0;
                  } else {
                     ++this.topIndex;
                  }
               } else {
                  ++this.selectedRow;
               }
            } else if (this.selectedRow != this.visibleCount - 1) {
               ++this.selectedRow;
            }

            this.scrollOffset = this.textX;
      }

   }

   public final int getSelectedIndex() {
      // Example: with 7 labels, topIndex 5 and selectedRow 3 give 8, which wraps to 1.
      int rc = this.topIndex + this.selectedRow;
      if (rc >= this.labels.length) {
         rc -= this.labels.length;
      }

      return rc;
   }

   // key codes '1'..'8' select the matching row
   public final boolean selectByDigit(int keyCode) {
      // '3' picks row 2. Rows 5-7 can only be chosen this way.
      if ((keyCode = keyCode - Canvas.KEY_NUM1) < this.visibleCount) {
         this.selectedRow = keyCode;
         return true;
      }
      return false;
   }

   public final void clampSelection() {
      // A selection in rows 5 to 7, which only digit keys reach, is moved back to row 0.
      if (this.selectedRow > 4) {
         this.selectedRow = 0;
      }

      this.scrollOffset = this.textX;
   }
}

/*
 * Draws a two-ring rounded outline around a rectangle at (x, y) and alternates which ring gets
 * which colour, so the marker appears to blink. setSize and setColors must be called before paint,
 * while callers set x and y directly.
 */
package widget;

import javax.microedition.lcdui.Graphics;

public final class FocusFrame {
   private int colorA;
   private int colorB;
   private int width;
   private int height;
   public int x;
   public int y;
   private int phase;

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void setColors(int colorA, int colorB) {
      this.colorA = colorA;
      this.colorB = colorB;
   }

   // the two frame colors swap every three paints
   public final void paint(Graphics g) {
      if (this.phase < 3) {
         g.setColor(this.colorA);
         // The inner ring lies 1 pixel outside the rectangle and the outer ring 2 pixels outside,
         // with wider corner arcs.
         g.drawRoundRect(this.x - 1, this.y - 1, this.width + 1, this.height + 1, 5, 5);
         g.setColor(this.colorB);
         g.drawRoundRect(this.x - 2, this.y - 2, this.width + 3, this.height + 3, 7, 7);
      } else {
         g.setColor(this.colorB);
         g.drawRoundRect(this.x - 1, this.y - 1, this.width + 1, this.height + 1, 5, 5);
         g.setColor(this.colorA);
         g.drawRoundRect(this.x - 2, this.y - 2, this.width + 3, this.height + 3, 7, 7);
      }

      if (this.phase == 5) {
         this.phase = 0;
      } else {
         ++this.phase;
      }

   }
}

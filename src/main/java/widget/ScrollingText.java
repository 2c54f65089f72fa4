/*
 * Scrolls a single line of text leftward through a clipped box, one pixel per scroll call, and
 * restarts it at the right edge once it has fully left. textWidth is supplied by the caller rather
 * than measured, so it must match the font in use. getTextEnd reports where the text currently
 * ends.
 */
package widget;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private String text;
    private int x;
    public int y;
    private int width;
    private int height;
    private int textWidth;
    private int offset;

    public ScrollingText(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    public final void setText(String text, int textWidth, boolean startAtLeft) {
      this.text = text;
      this.textWidth = textWidth;
      // startAtLeft shows the text at once; otherwise it enters from the right edge.
      this.offset = startAtLeft ? this.x : this.x + this.width;
    }

    public final void clipTo(Graphics g) {
      g.setClip(this.x, this.y, this.width, this.height);
    }

    // draws one step; returns true when the text has left the area and restarts at the right
    public final boolean scroll(Graphics g) {
      this.clipTo(g);
      g.drawString(this.text, this.offset, this.y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 176, 205);
      --this.offset;
      // Example: with x 10 and textWidth 50, the wrap happens once offset reaches -41.
      if (this.offset + this.textWidth < this.x) {
         this.offset = this.x + this.width;
         return true;
      }
      return false;
    }

    public final int getTextEnd() {
       return this.offset + this.textWidth;
    }
}

/*
 * Holds up to three image layers, each a source rectangle cut from its own image and placed at an
 * offset. draw paints them in order 0, 1, 2, so later layers cover earlier ones. Null images are
 * skipped, and the reported size comes from layer 0.
 */
package widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.GraphicsUtil;

public final class FrameSprite {
  public int[] frameX;
  public int[] frameY;
  public int[] srcX;
  public int[] srcY;
  public int[] widths;
  public int[] heights;
  public Image[] images;

  public FrameSprite() {
     this.frameX = new int[3];
     this.frameY = new int[3];
     this.srcX = new int[3];
     this.srcY = new int[3];
     this.widths = new int[3];
     this.heights = new int[3];
     this.images = new Image[3];
  }

  public final void draw(Graphics g, int x, int y) {
     // Translating keeps the layer offsets relative to (x, y); the reverse translate restores the
     // caller's origin.
     g.translate(x, y);

     for(int i = 0; i < 3; ++i) {
        if (this.images[i] != null) {
           GraphicsUtil.drawRegion(g, this.frameX[i], this.frameY[i],
              this.images[i], this.srcX[i], this.srcY[i], this.widths[i], this.heights[i]);
        }
     }

     g.translate(-x, -y);
  }

  public final int getWidth() {
     return this.widths[0];
  }

  public final int getHeight() {
     return this.heights[0];
  }
}

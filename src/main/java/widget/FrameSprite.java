package widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.GraphicsUtil;

/**
 * Up to three layers, each cut from its own image at a source rectangle. Slots with a null image
 * are skipped.
 */
public final class FrameSprite {
  public int[] frameX;
  public int[] frameY;
  public int[] srcX;
  public int[] srcY;
  public int[] srcWidth;
  public int[] srcHeight;
  public Image[] frames;

  public FrameSprite() {
     this.frameX = new int[3];
     this.frameY = new int[3];
     this.srcX = new int[3];
     this.srcY = new int[3];
     this.srcWidth = new int[3];
     this.srcHeight = new int[3];
     this.frames = new Image[3];
  }

  public final void paint(Graphics g, int x, int y) {
     // Layer offsets are relative to (x, y). The matching translate at the end gives the caller
     // back its origin.
     g.translate(x, y);

     for(int i = 0; i < 3; ++i) {
        if (this.frames[i] != null) {
           GraphicsUtil.drawClippedImage(g, this.frameX[i], this.frameY[i],
              this.frames[i], this.srcX[i], this.srcY[i], this.srcWidth[i], this.srcHeight[i]);
        }
     }

     g.translate(-x, -y);
  }

  /**
   * The size comes from layer 0 only.
   */
  public final int getWidth() {
     return this.srcWidth[0];
  }

  public final int getHeight() {
     return this.srcHeight[0];
  }
}

/*
 * Represents one selectable item drawn either from a FrameSprite or from a plain Image, with
 * optional blinking, a 5-pixel lift for some kinds, and a red outline when highlighted. paint
 * chooses how to draw by kind (2, 5 or any other), and draws only when enabled is set and code is
 * positive; advanceBlink gates each draw. setFocused moves the single shared focusFrame onto the
 * item, so position, size and kind must be set before it is called.
 */
package widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FocusableSprite {
  /**
   * One frame shared by all items; whichever item last called setFocused(true) sets its position
   * and size.
   */
  public static FocusFrame focusFrame = new FocusFrame();
  private boolean focused;
  private boolean spriteMode;
  private Image image;
  public FrameSprite sprite;
  public int code;
  public int posX;
  public int posY;
  private int width;
  private int height;
  public int gridRow;
  public int gridCol;
  public int blink;
  public int kind;
  public boolean highlighted;
  public boolean enabled;
  private int blinkPhase;

  /**
   * Size comes from layer 0 of the sprite; the red outline and the focus frame use it.
   */
  public final void setSprite(FrameSprite sprite) {
     this.spriteMode = true;
     this.sprite = sprite;
     this.width = sprite.widths[0];
     this.height = sprite.heights[0];
  }

  public final void setSprite(Image image) {
     this.spriteMode = false;
     this.image = image;
     this.width = image.getWidth();
     this.height = image.getHeight();
  }

  public final void paint(Graphics g) {
     // Disabled items and items with a code of zero or below draw nothing, and their blink phase
     // does not advance either.
     if (this.enabled && this.code > 0) {
        if (this.kind == 2) {
           if (this.advanceBlink()) {
              if (this.highlighted) {
                 this.drawSprite(g, this.posX, this.posY - 5);
              } else {
                 this.drawSprite(g, this.posX, this.posY);
              }
           }
        } else if (this.kind == 5) {
           if (this.advanceBlink()) {
              boolean adjusted = this.code >= 15001 && this.code <= 15044;
              int savedY = 0;

              // codes 15001..15044 are drawn from the first source column with the second layer shifted down
              if (adjusted) {
                 // This changes the shared sprite only for this draw. Afterwards srcX[0] is set to
                 // widths[0], whatever it was before.
                 this.sprite.srcX[0] = 0;
                 // frameY[1] is saved before the 3-pixel shift and restored after the draw, so the
                 // next paint starts from the same value.
                 savedY = this.sprite.frameY[1];
                 this.sprite.frameY[1] += 3;
              }

              if (this.focused) {
                 this.drawSprite(g, this.posX, this.posY - 5);
              } else {
                 this.drawSprite(g, this.posX, this.posY);
              }

              if (adjusted) {
                 this.sprite.srcX[0] = this.sprite.widths[0];
                 this.sprite.frameY[1] = savedY;
              }
           }
        } else if (this.advanceBlink()) {
           this.drawSprite(g, this.posX, this.posY);
           // Kind 0 never gets the outline; 16711680 is 0xFF0000, pure red.
           if (this.highlighted && this.kind != 0) {
              g.setColor(16711680);
              // The outline sits 1 pixel outside the item's bounds.
              g.drawRect(this.posX - 1, this.posY - 1, this.width + 1, this.height + 1);
           }
        }

     }
  }

  private boolean advanceBlink() {
     // When blink is positive the item blinks: hidden in phases 0-2, shown in 3-5, one step per
     // call. Otherwise it is always shown and the phase does not move.
     if (this.blink > 0) {
        boolean visible = this.blinkPhase >= 3;

        if (this.blinkPhase == 5) {
           this.blinkPhase = 0;
        } else {
           ++this.blinkPhase;
        }

        return visible;
     } else {
        return true;
     }
  }

  /**
   * spriteMode, set by whichever setSprite overload ran last, picks the source to draw.
   */
  private void drawSprite(Graphics g, int x, int y) {
     if (this.spriteMode) {
        this.sprite.draw(g, x, y);
     } else {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
     }

  }

  public final void setFocused(boolean focused) {
     this.focused = focused;
     if (focused) {
        // The frame is raised by 5 pixels in the same cases where paint raises the item: always
        // for kind 5, since focused is now true, and for kind 2 when highlighted.
        if (this.kind != 5 && (this.kind != 2 || !this.highlighted)) {
           focusFrame.x = this.posX;
           focusFrame.y = this.posY;
        } else {
           focusFrame.x = this.posX;
           focusFrame.y = this.posY - 5;
        }

        focusFrame.setSize(this.width, this.height);
     }

  }

  static {
     // colorA is white (16777215) and colorB is blue (255).
     focusFrame.setColors(16777215, 255);
  }

}

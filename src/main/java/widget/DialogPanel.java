/*
 * Holds the content of a dialog box (an icon, a title, a wrapped message and up to three optional
 * button labels) and paints it at a fixed position. setContent must run before paint, because
 * paint draws the strings that setContent stores. The icon index picks a 20-pixel-wide cell from
 * the shared static iconSheet, which must be assigned before the first paint. actionId is stored
 * for callers to read, and paint does not use it.
 */
package widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.GraphicsUtil;

public final class DialogPanel {
    /**
     * Icons lie side by side in 20-pixel columns, so icon n is cut from x = n * 20.
     */
    public static Image iconSheet;
    private int icon;
    private String title;
    private String message;
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    public int actionId;
    /**
     * Top-left of the 158 by 120 body; the border is drawn 3 pixels outside it and every other
     * coordinate is relative to it.
     */
    private int originX = 9;
    private int originY = 42;

    public final void setContent(int icon, String title, String text, String leftBtn, String centerBtn, String rightBtn, int actionId) {
      this.icon = icon;
      this.title = title;
      this.message = text;
      this.leftLabel = leftBtn;
      this.rightLabel = rightBtn;
      this.centerLabel = centerBtn;
      this.actionId = actionId;
    }

    public final void paint(Graphics g) {
      // border
      g.setColor(0xADE2FD);
      // The 164x126 border extends 3 pixels beyond the body on each side, so with the origin at
      // (9, 42) it spans x 6 to 170 and y 39 to 165.
      g.fillRoundRect(originX - 3, originY - 3, 164, 126, 4, 4);

      // gradient background
      int green = 65;
      int blue = 132;
      // Twenty 6-pixel bands fill the 120-pixel body; green rises by 4 and blue by 3 per band, so
      // the last band is (0x30, 141, 189).
      for (int i = 0; i < 20; ++i) {
        g.setColor(0x30, green, blue);
        g.fillRect(originX, originY + i * 6, 158, 6);
        green += 4;
        blue += 3;
      }

      // draw icon
      GraphicsUtil.drawRegion(g, originX + 12, originY + 1, iconSheet, this.icon * 20, 0, 20, 19);

      // title line
      g.setColor(0xffffff); // white
      g.setFont(GraphicsUtil.mediumBoldFont);

      // x + 79 is the horizontal middle of the 158-pixel body.
      g.drawString(title, originX + 79, originY + 2, Graphics.TOP | Graphics.HCENTER);

      g.setStrokeStyle(Graphics.DOTTED);
      // Dotted separator under the title, inset 5 pixels from each side, then solid strokes again
      // for the button frames.
      g.drawLine(originX + 5, originY + 23, originX + 158 - 5, originY + 23);
      g.setStrokeStyle(Graphics.SOLID);

      // set font
      g.setFont(GraphicsUtil.smallBoldFont);

      int fontHeight = g.getFont().getHeight();
      int labelWidth;
      // draw left button
      if (this.leftLabel != null) {
        labelWidth = g.getFont().stringWidth(this.leftLabel);
        // The frame runs from fontHeight + 6 above the body bottom to 2 above it, and the text
        // bottom sits 4 above it, leaving 2 pixels of padding above and below the label.
        g.drawRect(originX + 2, originY + 120 - 6 - fontHeight, labelWidth + 4, fontHeight + 4);
        g.drawString(this.leftLabel, originX + 4, originY + 120 - 4, Graphics.LEFT | Graphics.BOTTOM);
      }

      // draw right button
      if (this.rightLabel != null) {
        labelWidth = g.getFont().stringWidth(this.rightLabel);
        // The right frame ends 2 pixels inside the body's right edge, and its text starts 2 pixels
        // after the frame's left side.
        g.drawRect(originX + 158 - 6 - labelWidth, originY + 120 - 6 - fontHeight, labelWidth + 4, fontHeight + 4);
        g.drawString(this.rightLabel, originX + 158 - 4 - labelWidth, originY + 120 - 4, Graphics.LEFT | Graphics.BOTTOM);
      }

      // draw center button
      if (this.centerLabel != null) {
        labelWidth = g.getFont().stringWidth(this.centerLabel);
        // Centres the label: a 40-pixel label gives (158 - 40 >> 1) - 2 = 57, so the frame spans
        // 57 to 101 and the text starts at 59.
        int centerOffset = (158 - labelWidth >> 1) - 2;
        g.drawRect(originX + centerOffset, originY + 120 - 6 - fontHeight, labelWidth + 4, fontHeight + 4);
        g.drawString(this.centerLabel, originX + centerOffset + 2, originY + 116, Graphics.LEFT | Graphics.BOTTOM);
      }

      g.setColor(0xceffff); // very very light blue
      // The message wraps at 146 pixels below the separator with no extra gap between lines, and
      // '\n' forces a break.
      ScrollableText.drawWrappedText(g, 146, originX + 3, originY + 26, 0, '\n', this.message);
    }
}

/*
 * Draws a label followed by its value on one row, and switches to a ScrollingText for the value
 * when the two do not fit in the row width. setContent must be called before painting. It measures
 * both strings with the given font, places the value right after the label and decides whether
 * wrapping is needed.
 */
package widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelValueRow
{
    public boolean wrapped;

    /** 控件的位置(x,y)、最大宽度及值文字的起始x */
    private int x, y, maxWidth, valueX;

    /** 文字内容 */
    private String label, value;

    /** 当存在长文本不能在一行显示时, 采用ScrollingText来显示 */
    private ScrollingText wrappedBlock;

    public LabelValueRow(int x, int y, int width)
    {
        this.x = x;
        this.y = y;
        this.maxWidth = width;
    }

    public final void setContent(String label, String value, Font font)
    {
        this.label = label;
        this.value = value;
        final int labelWidth = font.stringWidth(label),
            valueWidth = font.stringWidth(value);
        this.valueX = this.x + labelWidth;
        // e.g. maxWidth 100 with a 40-pixel label and a 70-pixel value sets wrapped, and the
        // ScrollingText gets the remaining 60 pixels starting at valueX.
        this.wrapped = valueWidth + labelWidth > this.maxWidth;
        if(this.wrapped)
        {
            this.wrappedBlock = new ScrollingText(valueX, y, maxWidth -
                                                  labelWidth, font.getHeight());
            wrappedBlock.setText(value, valueWidth, true);
        }
    }

    public final void paintWrapped(Graphics g)
    {
        if(this.wrappedBlock != null)
        {
            this.wrappedBlock.clipTo(g);
        }
    }

    public final void paint(Graphics g)
    {
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        if(this.wrapped)
        {
            // In wrapped mode the value is drawn only by the ScrollingText.
            this.wrappedBlock.scroll(g);
            return;
        }
        g.drawString(this.value, this.valueX, y, Graphics.TOP |
                     Graphics.LEFT);
    }
}

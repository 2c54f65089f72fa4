/*
 * Draws a numbered popup list inside a rounded, shadowed frame and tracks one selected entry. The
 * constructor sizes the box from the item count and the widest item. It then places the box 25
 * pixels above the bottom of the screen, against the left or right edge. paint highlights the
 * selected row and draws each row's number in a small bevelled square, and move changes the
 * selection with wrap-around.
 */
package widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import util.GraphicsUtil;

/** 
 * 一个弹出式菜单控件. 
 * 选中项通过<code>move()</code>用向上/向下键切换.
 */
public final class PopupMenu
{
    public int x, y, width, height;
    public String[] items;
    /**
     * Index into items of the highlighted row; move wraps it from the first item to the last and
     * back.
     */
    public int selected;

    /** 单行的高度 */
    private int lineHeight, textX, highlightWidth;

    /** 
     * 构造一个菜单.
     * @param items 菜单项文字
     * @param screenWidth 屏幕宽度
     * @param screenHeight 屏幕高度
     * @param alignLeft 为true时靠左显示, 否则靠右显示
     */
    public PopupMenu(String[] items, int screenWidth, int screenHeight,
                     boolean alignLeft)
    {
        // Rows are sized from the medium bold font's baseline, while widths are measured with the
        // small bold font.
        this.lineHeight = GraphicsUtil.mediumBoldFont.getBaselinePosition() + 7;
        this.items = items;

        this.textX = lineHeight + 2;
        // e.g. lineHeight 20 and 3 items give height 72; on a 208-pixel screen the menu then sits
        // at y 111.
        this.height = lineHeight * items.length + 12;
        int max = 0;
        for (int i = items.length - 1; i >= 0; i--)
        {
            int w;
            if ((w = GraphicsUtil.smallBoldFont.stringWidth(items[i])) > max)
            {
                max = w;
            }
        }
        // The highlight spans the number square, the widest item text and 3 more pixels; the 11
        // extra pixels of width leave room for the frame and shadow.
        this.highlightWidth = textX + max + 3;
        this.width = highlightWidth + 11;
        this.y = screenHeight - this.height - 25;
        this.x = alignLeft ? 0 : screenWidth - this.width;
    }

    public final void paint(Graphics g)
    {
        g.translate(x, y);
        g.setColor(80, 80, 80);
        // A dark shadow offset by 4 pixels comes first, then a light fill and a two-pixel blue
        // outline on top.
        g.fillRoundRect(4, 4, width, height, 10, 10);
        g.setColor(250, 251, 252);
        g.fillRoundRect(2, 2, width - 4, height - 4, 8, 8);
        g.setColor(0, 123, 179);
        g.drawRoundRect(0, 0, width, height, 8, 8);
        g.drawRoundRect(1, 1, width - 2, height - 2, 8, 8);
        for (int bgColor, bevelBgColor, textColor, i =
                             this.items.length - 1; i >= 0; i--)
        {
            if (i == selected)
            {
                bgColor = 0xf6ca11;
                bevelBgColor = 0;
                textColor = 0xffffff;
                g.setColor(0, 123, 194);
                // The highlight bar is drawn before the square, so the square and text sit on top
                // of it.
                g.fillRect(7, 6 + i * lineHeight, highlightWidth, lineHeight);
            }
            else
            {
                bgColor = 0x7bc2;
                bevelBgColor = 0xffffff;
                textColor = 0;
            }
            g.setColor(bgColor);
            drawBevelBox(g, 8, 8 + i * lineHeight, lineHeight - 5,
                         i != selected);
            // drawBevelBox leaves its last line colour set, so the number colour must be set again
            // after it.
            g.setColor(bevelBgColor);
            g.drawString(Integer.toString(i + 1), (lineHeight >> 1) + 7,
                         i * lineHeight + 8, Graphics.HCENTER | Graphics.TOP);
            g.setColor(textColor);
            g.drawString(this.items[i], lineHeight + 7, i * lineHeight + 8,
                         Graphics.TOP | Graphics.LEFT);
        }
        g.translate(-x, -y);
    }

    public final void move(int dir)
    {
        if (dir == Canvas.UP)
        {
            if (selected == 0)
            {
                selected = items.length - 1;
            }
            else
            {
                selected--;
            }
        }
        else if (dir == Canvas.DOWN)
        {
            if (selected == items.length - 1)
            {
                selected = 0;
            }
            else
            {
                selected++;
            }
        }
    }

    private static void drawBevelBox(Graphics g, int x, int y, int w,
                                     boolean inset)
    {
        // The side shrinks by one, so the edge lines at x + w and y + w fall just outside the
        // filled square.
        w--;
        g.fillRect(x, y, w, w);
        // Inset draws white top and left edges with black bottom and right edges; otherwise the
        // colours are swapped, which is the case for the selected row.
        if (inset)
        {
            g.setColor(0xffffff);
        }
        else
        {
            g.setColor(0);
        }
        g.drawLine(x, y, x, y + w);
        g.drawLine(x, y, x + w, y);
        if (inset)
        {
            g.setColor(0);
        }
        else
        {
            g.setColor(0xffffff);
        }
        g.drawLine(x + w, y + 1, x + w, y + w);
        g.drawLine(x, y + w, x + w, y + w);
    }
}

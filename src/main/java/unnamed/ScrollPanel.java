/*
 * Holds up to four panels and draws them as one vertically scrolled list; each panel is a title
 * followed by items that are either text or sprite icons. addEntry parses a string array into a
 * panel, writes it into a four-slot ring and resets the scroll. paint lays the panels out top to
 * bottom, records the total height and draws a scroll bar. scroll moves the view by a fixed step
 * within that height. All layout state is static, so the class acts as a single shared list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import widget.FrameSprite;
import widget.ScrollableText;

public final class ScrollPanel
{
    /** 平台上最多显示4项面板, 满后继续添加将循环覆盖最早的项 */
    private static int nextSlot;

    /** 所有项 */
    private static ScrollPanel[] slots = new ScrollPanel[4];

    /** 项标题, 选项数量, 选项的图标/文字及换行标志 */
    private String title;
    private int itemCount;
    private FrameSprite[] icons;
    private String[] texts;
    private int[] flags;
    /**
     * scrollOffset is zero or negative because the content moves up; contentHeight is the layout
     * height measured by the last paint; drawY is the running y during paint.
     */
    private static int scrollOffset, contentHeight, drawY;

    public static final void addEntry(String[] content)
    {
        final ScrollPanel newEntry = new ScrollPanel();
        newEntry.title = content[2];
        // After the title at index 2, items come in triples of image id, text and flags; e.g. 9
        // strings give 2 items, and a trailing partial triple is ignored.
        newEntry.itemCount = (content.length - 3) / 3;
        newEntry.texts = new String[newEntry.itemCount];
        newEntry.icons = new FrameSprite[newEntry.itemCount];
        newEntry.flags = new int[newEntry.itemCount];
        for(int i = 0; i < newEntry.itemCount; i++)
        {
            final int imageId;
            // An image id of 0 marks a text item; any other id fetches a sprite, and the text slot
            // is left null.
            if( (imageId = Integer.parseInt(content[i * 3 + 3])) == 0)
            {
                newEntry.icons[i] = null;
                newEntry.texts[i] = content[i * 3 + 4];
            }
            else
            {
                newEntry.icons[i] = (FrameSprite) ChessCanvas.getSprite(imageId);
                newEntry.texts[i] = null;
            }
            newEntry.flags[i] = Integer.parseInt(content[i * 3 + 5]);
        }
        slots[nextSlot] = newEntry;
        // Wraps after slot 3, so the fifth entry overwrites the oldest one.
        if(nextSlot == slots.length - 1)
        {
            nextSlot = 0;
        }
        else
        {
            nextSlot++;
        }
        scrollOffset = 0;
    }

    public static final void paint(Graphics g)
    {
        final Font font = g.getFont();
        final int lineHeight = font.getHeight();
        g.translate(0, scrollOffset);
        g.setColor(0xffffff);
        drawY = 0;
        // Slots are drawn in array order, not by age; they fill from 0, so the first empty one
        // ends the list.
        for(int slotIndex = 0; slotIndex < slots.length && slots[slotIndex] != null; slotIndex++)
        {
            final ScrollPanel slot = slots[slotIndex];
            int lineStart = 0;
            final int lines = ScrollableText.drawWrappedText(g, 176, 0, drawY, 1,
                '\n', slot.title);
            drawY += lines * (lineHeight + 1) + 12;
            int textX = 12;
            for(int index = 0; index < slot.itemCount; index++)
            {
                final int optionY = drawY + scrollOffset;
                FrameSprite spr;
                if( (spr = slot.icons[index]) == null)
                {
                    // optionY is the on-screen y; items outside the 190-pixel view are not drawn
                    // but still advance the layout.
                    if(optionY + lineHeight > 0 && optionY < 190)
                    {
                        g.drawString(slot.texts[index], textX, drawY,
                                     Graphics.LEFT | Graphics.TOP);
                    }
                    // Text items also set lineStart, so icons that follow wrap back to the x just
                    // after that text.
                    lineStart = textX += font.stringWidth(slot.texts[index]);
                }
                else
                {
                    if(optionY - 6 + spr.heights[0] > 0 && optionY - 6 < 190)
                    {
                        spr.draw(g, textX, drawY - 6);
                    }
                    textX += spr.widths[0];
                    // Once the next icon would come within 8 pixels of the 176-pixel width, icons
                    // continue on a new 25-pixel row starting at lineStart.
                    if(textX >= 176 - spr.widths[0] - 8)
                    {
                        textX = lineStart;
                        drawY += 25;
                    }
                }
                // Bit 0 of the flags forces a line break after this item, back to x 12.
                if( (slot.flags[index] & 1) > 0)
                {
                    drawY += 25;
                    textX = 12;
                }
            }
        }
        g.translate(0, -scrollOffset);
        if(contentHeight > 190)
        {
            ScrollableText.drawScrollBar(g, 168, 2, 6, 186, contentHeight,
                                         -scrollOffset, 190);
        }
        // This is stored after the bar is drawn, so the bar and scroll use the height measured by
        // the previous paint.
        contentHeight = drawY;
    }

    /** 上下滚屏 */
    public static final void scroll(int dir)
    {
        if(dir == Canvas.UP)
        {
            // Example: with contentHeight 400, DOWN twice gives -141, then -282, which is clamped
            // to 190 - 400 = -210; UP never goes above 0.
            scrollOffset += 141;
            if(scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
        else if(dir == Canvas.DOWN && contentHeight > 190)
        {
            scrollOffset -= 141;
            if(contentHeight + scrollOffset < 190)
            {
                scrollOffset = 190 - contentHeight;
            }
        }
    }
}

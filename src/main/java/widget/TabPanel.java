/*
 * Draws a row of labelled tabs over a rounded panel and paints the item list of the selected tab
 * inside it. The constructor measures each label to place the tabs side by side, then subtracts
 * the tab strip's height from panelHeight. Each tab holds a Vector filled by addItem. Strings
 * stack downward as text lines, ScrollableText boxes are framed at the current line position, and
 * FrameSprites are framed at the panel's top right. switchTab moves the selection, and clear
 * empties every tab.
 */
package widget;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabPanel {
  private int originX;
  private int originY;
  private int width;
  private int panelHeight;
  private int tabHeight;
  private int[] tabWidths;
  private int[] tabOffsets;
  private String[] labels;
  private Font font;
  /**
   * One item list per tab, with the same index as labels.
   */
  private Vector[] items;
  public int selectedIndex;

  public TabPanel(int originX, int originY, int width, int panelHeight, String[] labels, Font font) {
     this.originX = originX;
     this.originY = originY;
     this.width = width;
     this.panelHeight = panelHeight;
     this.labels = labels;
     this.tabWidths = new int[labels.length];
     this.tabOffsets = new int[labels.length];
     this.layoutTabs(font);
     this.items = new Vector[labels.length];

     for(int i = this.items.length - 1; i >= 0; --i) {
        this.items[i] = new Vector();
     }

  }

  private void layoutTabs(Font font) {
     this.font = font;
     // Tabs add 10 pixels to the font height and to each label width: labels 30 and 40 pixels wide
     // give widths 40 and 50 and offsets 3 and 43.
     this.tabHeight = font.getHeight() + 10;

     for(int i = 0; i < this.labels.length; ++i) {
        this.tabWidths[i] = font.stringWidth(this.labels[i]) + 10;
        if (i == 0) {
           this.tabOffsets[i] = 3;
        } else {
           this.tabOffsets[i] = this.tabOffsets[i - 1] + this.tabWidths[i - 1];
        }
     }

     // panelHeight now measures only the body below the tabs, so a second call would subtract the
     // tab height again.
     this.panelHeight -= this.tabHeight;
  }

  public final void paint(Graphics g) {
     g.translate(this.originX, this.originY);
     g.setFont(this.font);

     // Unselected tabs are drawn from right to left, so each tab's 3-pixel overhang covers the
     // left edge of the tab after it; the selected tab is drawn last, on top.
     for(int i = this.labels.length - 1; i >= 0; --i) {
        if (i != this.selectedIndex) {
           this.paintTab(g, i, false);
           g.setColor(31667);
           g.drawString(this.labels[i], this.tabOffsets[i] + 7, 6, Graphics.TOP | Graphics.LEFT);
        }
     }

     this.paintTab(g, this.selectedIndex, true);
     g.setColor(31667);
     g.drawRoundRect(0, this.tabHeight, this.width, this.panelHeight, 10, 10);
     g.drawRoundRect(0, this.tabHeight + 1, this.width, this.panelHeight - 1, 10, 10);
     g.setColor(13752280);
     g.drawRoundRect(1, this.tabHeight + 2, this.width - 2, this.panelHeight - 3, 9, 9);
     g.drawRoundRect(1, this.tabHeight + 3, this.width - 2, this.panelHeight - 5, 9, 9);
     g.setColor(16448508);
     // The light fill covers the panel interior and then the selected tab's inside, which reaches
     // below tabHeight and joins tab and panel into one shape.
     g.fillRoundRect(1, this.tabHeight + 4, this.width - 1, this.panelHeight - 5, 9, 9);
     g.fillRoundRect(this.tabOffsets[this.selectedIndex] + 2, 2,
        this.tabWidths[this.selectedIndex] - 1, this.tabHeight + 5, 6, 6);
     g.setColor(31667);
     g.drawString(this.labels[this.selectedIndex], this.tabOffsets[this.selectedIndex] + 7, 6, Graphics.TOP | Graphics.LEFT);
     g.setColor(31667);
     // Content starts just below the tab strip, and each string moves y down by one pixel less
     // than the font height.
     int y = this.tabHeight + 4;
     Enumeration elements = this.items[this.selectedIndex].elements();

     while(elements.hasMoreElements()) {
        Object item;
        if ((item = elements.nextElement()) instanceof String) {
           g.drawString((String)item, 4, y, Graphics.TOP | Graphics.LEFT);
           y += this.font.getHeight() - 1;
        } else {
           int spriteWidth;
           FrameSprite sprite;
           if (item instanceof FrameSprite) {
              spriteWidth = (sprite = (FrameSprite)item).getWidth();
              // The sprite sits 3 pixels inside its frame at the panel's top right, regardless of
              // how far the text lines have reached.
              g.drawRoundRect(this.width - spriteWidth - 10, this.tabHeight + 5, spriteWidth + 6, sprite.getHeight() + 6, 6, 6);
              sprite.draw(g, this.width - spriteWidth - 7, this.tabHeight + 8);
           } else if (item instanceof ScrollableText) {
              ScrollableText text = (ScrollableText)item;
              // The frame is 4 pixels taller than the text window, and y does not advance
              // afterwards; items of other types are skipped.
              g.drawRoundRect(3, y + 1, this.width - 6, text.getHeight() + 4, 6, 6);
              text.paint(g, 5, y + 3);
           }
        }
     }

     g.translate(-this.originX, -this.originY);
  }

  public final TabPanel addItem(int tab, Object item) {
     // tab must be a valid index; returning this lets calls be chained.
     this.items[tab].addElement(item);
     return this;
  }

  private void paintTab(Graphics g, int tab, boolean selected) {
     g.setColor(31667);
     g.fillRoundRect(this.tabOffsets[tab], 0, this.tabWidths[tab] + 3, this.tabHeight + 7, 10, 10);
     if (!selected) {
        g.setColor(13752280);
        g.fillRoundRect(this.tabOffsets[tab] + 2, 2, this.tabWidths[tab] - 1, this.tabHeight + 5, 6, 6);
     }

  }

  public final void switchTab(int key) {
     // The selection stops at either end without wrapping.
     if (key == Canvas.LEFT) {
        if (this.selectedIndex > 0) {
           --this.selectedIndex;
        }
     } else if (key == Canvas.RIGHT && this.selectedIndex < this.labels.length - 1) {
        ++this.selectedIndex;
     }

  }

  public final void clear() {
     // Selection returns to the first tab, while the labels and layout stay as they were.
     this.selectedIndex = 0;

     for(int i = this.items.length - 1; i >= 0; --i) {
        this.items[i].removeAllElements();
     }

  }

  public final int getPanelHeight() {
     return this.panelHeight;
  }
}

/*
 * Keeps the ten most recent chat messages and draws them newest first as a scrollable list that
 * mixes wrapped text with emoticon frames cut from one image strip. addMessage parses raw fields
 * into a header line and a list of parts, each a String or a Byte emoticon index. paint lays those
 * parts out, measures the total height and draws a scroll bar. scroll moves the view within the
 * height found by the last paint. All list and scroll state is static, and the emoticons image
 * must be set before paint runs.
 */
package widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.GraphicsUtil;

public final class MessageList
{
    public static boolean dirty;

    public static String[] emoticonNames =
                           {"微笑", "得意", "汗", "哭", "困", "急", "无语", "惊恐",
                           "羞", "吐舌头", "眨眼", "色", "调皮", "气", "惊", "鄙视",
                           "不情愿", "委屈", "猪", "吻", "便便", "剪刀", "炸弹", "钱",
                           "花", "心", "心碎", "好", "差", "胜利", "握手", "时间"};

    /** 表情码, 消息中以"/NN"表示第NN个表情 */
    public static String[] emoticonCodes =
                           {"01", "02", "03", "04", "05", "06", "07", "08",
                           "09", "10", "11", "12", "13", "14", "15", "16",
                           "17", "18", "19", "20", "21", "22", "23", "24",
                           "25", "26", "27", "28", "29", "30", "31", "32"};

    /** 快捷短语列表 */
    public static String[] presetMessages =
                           {
                           "大家好，很高兴见到各位！",
                           "快点吧，我等到花儿又谢了。",
                           "你的牌打的太好了！",
                           "我们交个朋友吧，能告诉我你的联系方式吗？",
                           "各位，真不好意思，我要离开一会儿。",
                           "又断线了，网络怎么这么差！",
                           "不要吵了，有什么好吵的，专心玩游戏吧！",
                           "您是MM，还是GG？",
                           "下次再玩吧，我要走了。",
                           "再见，我会想念大家的。",
                           "和您合作真是太愉快啦！",
                           "不要走开，决战到天亮。"
    };

    /** 表情图片 */
    public static Image emoticons;

    /** 显示的消息列表 */
    private static Vector messages = new Vector(10);

    /** 调整消息列表显示的整体Y方向偏移 */
    private static int scrollOffset, contentHeight, drawY;

    /**
     * Header line drawn above the parts and wrapped at 166 pixels.
     */
    private String text;
    /**
     * Elements are either String text pieces or Byte emoticon indices, in display order.
     */
    private Vector parts;

    /** 解析消息数据并添加到列表: 文本中的"/NN"表情码被解析为表情索引(均大于0),
        与文字片段一起保存到一个Vector对象中, 这样在显示消息的时候会更容易点;
        列表最多保留10条消息 */
    public static final void addMessage(String[] messageData)
    {
        // Each message takes six fields after the first two: the header is field 1, the sender
        // type field 3 and the text field 4 of each group; e.g. 14 fields give 2 messages.
        final int messageCount = (messageData.length - 2) / 6;
        for(int i = 0; i < messageCount; i++)
        {
            final int base = i * 6 + 2;
            final MessageList message = new MessageList();
            message.parts = new Vector();
            message.text = messageData[base + 1];
            final int senderType = Integer.parseInt(messageData[base + 3]);
            final String messageText = messageData[base + 4];
            // Sender type 0 means the text field is a 1-based index into presetMessages, so "3"
            // selects the third phrase.
            if(senderType == 0)
            {
                message.parts.addElement(MessageList.presetMessages[Integer.
                    parseInt(messageText) - 1]);
            }
            else
            {
                byte emoticonIndex;
                int start = 0, end = 0;
                for(int index = 0; index < messageText.length() &&
                    (end = messageText.indexOf('/', index)) >= 0;)
                {
                    emoticonIndex = 0;
                    try
                    {
                        // A code is tried only when a slash is followed by two more characters; a
                        // shorter tail stays plain text.
                        if(end + 3 <= messageText.length())
                        {
                            emoticonIndex = Byte.parseByte(messageText.substring(
                                end + 1, end + 3));
                        }
                    }
                    catch(final NumberFormatException nfe)
                    {
                        ;
                    }
                    // A zero, negative or unparsable code leaves the slash as text, and the search
                    // resumes one character later.
                    if(emoticonIndex > 0)
                    {
                        if(end > start)
                        {
                            message.parts.addElement(messageText.substring(start,
                                end));
                        }
                        message.parts.addElement(new Byte(emoticonIndex));
                        // e.g. "hi/03ok": the slash at 2 gives the part "hi" and then Byte 3, and
                        // start moves to 5; the loop then finds no slash, and the tail adds "ok".
                        index = start = end + 3;
                    }
                    else
                    {
                        index = end + 1;
                    }
                }
                // start stays 0 only when no emoticon was found, so the whole text becomes one
                // part.
                if(start == 0)
                {
                    message.parts.addElement(messageText);
                }
                else if(start < messageText.length())
                {
                    message.parts.addElement(messageText.substring(start));
                }
            }
            // Drops the oldest message so that at most ten remain.
            if(messages.size() >= 10)
            {
                messages.removeElementAt(0);
            }
            messages.addElement(message);
        }
    }

    /** 清除所有消息 */
    public static final void clear()
    {
        scrollOffset = 0;
        dirty = false;
        messages.removeAllElements();
    }

    public static final void paint(Graphics g)
    {
        final Font font = g.getFont();
        // The strip holds 33 equal frames; e.g. a 330-pixel-wide image gives 10-pixel frames, and
        // index 5 is cut from x 50.
        final int emoticonImageWidth = emoticons.getWidth() / 33,
            emoticonImageHeight = emoticons.getHeight();
        g.setColor(0xffffff);
        g.translate(0, scrollOffset);
        final int lineHeight = font.getHeight() + 1;
        drawY = 0;
        // Iterates from the end of the vector, so the newest message is drawn at the top.
        for(int messageIndex = messages.size() - 1; messageIndex >= 0;
            messageIndex--)
        {
            final MessageList message = (MessageList) messages.elementAt(
                messageIndex);
            final int lines = ScrollableText.drawWrappedText(g, 166, 0, drawY, 1,
                '\n', message.text);
            drawY += lines * lineHeight;
            for(int textX = 12, index = 0; index < message.parts.size();
                index++)
            {
                final Object part = message.parts.elementAt(index);
                if(part instanceof Byte)
                {
                    final byte emotIndex = ((Byte) part).byteValue();
                    // Parts flow from x 12 and wrap before x 168; rows advance by the emoticon
                    // height, not the font height.
                    if(textX + emoticonImageWidth >= 168)
                    {
                        textX = 12;
                        drawY += emoticonImageHeight;
                    }
                    // For indices up to 19, frame 0 is drawn first and the indexed frame is drawn
                    // over it.
                    if(emotIndex <= 19)
                    {
                        GraphicsUtil.drawRegion(g, textX, drawY,
                            emoticons, 0, 0, emoticonImageWidth, emoticonImageHeight);
                    }
                    GraphicsUtil.drawRegion(g, textX, drawY, emoticons,
                        emotIndex * emoticonImageWidth, 0, emoticonImageWidth,
                        emoticonImageHeight);
                    textX += emoticonImageWidth;
                }
                else
                {
                    final char[] text = ((String) part).toCharArray();
                    for(int charIndex = 0; charIndex < text.length; charIndex++)
                    {
                        final int charWidth = font.charWidth(text[charIndex]);
                        if(textX + charWidth >= 168)
                        {
                            textX = 12;
                            drawY += emoticonImageHeight;
                        }
                        g.drawChar(text[charIndex], textX, drawY, Graphics.LEFT |
                            Graphics.TOP);
                        textX += charWidth;
                    }
                }
            }
            // Each message ends with one extra row of emoticon height as spacing.
            drawY += emoticonImageHeight;
        }
        g.translate(0, -scrollOffset);
        if(contentHeight > 156)
        {
            ScrollableText.drawScrollBar(g, 168, 2, 6, 152, contentHeight,
                                         -scrollOffset, 156);
        }
        // This is recorded after the bar is drawn, so the bar and scroll use the height from the
        // previous paint; dirty is cleared here.
        contentHeight = drawY;
        dirty = false;
    }

    /** 上下滚屏 */
    public static final void scroll(int dir)
    {
        if(dir == Canvas.UP)
        {
            scrollOffset += 117;
            if(scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
        else if(dir == Canvas.DOWN && contentHeight > 156)
        {
            // Moves by 117 pixels and clamps so that the end of the content stays at the bottom of
            // the 156-pixel view.
            scrollOffset -= 117;
            if(contentHeight + scrollOffset < 156)
            {
                scrollOffset = 156 - contentHeight;
            }
        }
    }
}

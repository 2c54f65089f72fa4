/*
 * Exercises the chat rules of ChessCanvas and MessageList directly, calling the key handlers by
 * reflection instead of pressing keys. cursorAfter puts the emoticon cursor at a value and returns
 * where one key action leaves it. keyPhrases sends through a sink session whose last message is
 * read back. The list test reads MessageList's private fields to check its cap of ten entries and
 * its scroll limits.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import widget.MessageList;

/** The chat screens' keys and the message list; no server runs here. */
public class ChatRulesTest {
  private static ChessCanvas canvas;

  @BeforeClass
  public static void started() throws Exception {
    canvas = Emulator.startAtMainMenu();
  }

  private static int cursorAfter(int from, int action) throws Exception {
    Emulator.set(canvas, "emoticonCursor", from);
    Emulator.call("keyEmoticons", 0, action);
    return Emulator.getInt(canvas, "emoticonCursor");
  }

  @Test
  public void emoticonGridWraps() throws Exception {
    // The expected cursors fit seven columns whose rows start at 1, 8, 15, 22 and 29, with the
    // last row holding only 29 to 32; UP from 12, in column 4, lands on 5.
    assertEquals(5, cursorAfter(12, Canvas.UP));
    assertEquals("the short last row is above the first four", 30, cursorAfter(2, Canvas.UP));
    // Column 5 has no entry in the last row, so UP from 6 goes to 27 in the row above it, and DOWN
    // from 27 wraps back to 6.
    assertEquals(27, cursorAfter(6, Canvas.UP));
    assertEquals(6, cursorAfter(27, Canvas.DOWN));
    assertEquals(3, cursorAfter(31, Canvas.DOWN));
    assertEquals(32, cursorAfter(25, Canvas.DOWN));
    // LEFT from the first entry of a row wraps to the row's end: 8 goes to 14, and 29 goes to 32
    // in the short row.
    assertEquals(14, cursorAfter(8, Canvas.LEFT));
    assertEquals(32, cursorAfter(29, Canvas.LEFT));
    assertEquals(8, cursorAfter(14, Canvas.RIGHT));
    assertEquals(29, cursorAfter(32, Canvas.RIGHT));
  }

  @Test
  public void phraseDigitsPickRowsOneToEight() throws Exception {
    Emulator.set(canvas, "session", Emulator.sink());
    Object session = Emulator.get(canvas, "session");
    // The digit arrives as the key code with action 0; '8' sends phrase 8 in a CHT 3 message.
    Emulator.call("keyPhrases", (int) '8', 0);
    assertEquals("CHT 3\0340\0340\0348\r", Emulator.get(session, "lastMessage"));
    // Sending changes networkState, so the next key is tried only once it is back at 0.
    Emulator.waitFor(() -> Emulator.getInt(canvas, "networkState") == 0);
    Emulator.call("keyPhrases", (int) '9', 0);
    assertEquals("digit 9 picks nothing", "CHT 3\0340\0340\0348\r", Emulator.get(session, "lastMessage"));
    Emulator.call("keyPhrases", 0, Canvas.DOWN);
    Emulator.call("keyPhrases", 0, Canvas.FIRE);
    assertEquals("a bottom row picked by digit falls back to the first", "CHT 3\0340\0340\0342\r",
        Emulator.get(session, "lastMessage"));
  }

  @Test
  public void listKeepsTenAndScrolls() throws Exception {
    MessageList.clear();
    for (int i = 1; i <= 12; i++) {
      MessageList.addMessage(new String[] { "CHT", "1", "1", "第" + i + "条:", "0", "0", Integer.toString(i), "0" });
    }
    // messages is private and static, hence the reflection with a null target.
    Field f = MessageList.class.getDeclaredField("messages");
    f.setAccessible(true);
    Vector messages = (Vector) f.get(null);
    assertEquals(10, messages.size());
    assertEquals("the oldest go first", "第3条:", Emulator.get(messages.firstElement(), "text"));

    // Painting on a 176 by 205 image sets contentHeight; a height above 156 needs scrolling.
    Image shot = Image.createImage(176, 205);
    MessageList.paint(shot.getGraphics());
    Field height = MessageList.class.getDeclaredField("contentHeight");
    height.setAccessible(true);
    int content = height.getInt(null);
    assertTrue(content > 156);
    Field offset = MessageList.class.getDeclaredField("scrollOffset");
    offset.setAccessible(true);
    MessageList.scroll(Canvas.DOWN);
    // One DOWN moves the view by 117 pixels.
    assertEquals(-117, offset.getInt(null));
    for (int i = 0; i < 20; i++) MessageList.scroll(Canvas.DOWN);
    // The offset is clamped so that the content's end meets the 156-pixel view, and UP is clamped
    // at 0.
    assertEquals("the last page stops at the end", 156 - content, offset.getInt(null));
    MessageList.scroll(Canvas.UP);
    for (int i = 0; i < 20; i++) MessageList.scroll(Canvas.UP);
    assertEquals(0, offset.getInt(null));
  }
}

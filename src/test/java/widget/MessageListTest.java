/*
 * Tests how chat messages are split into text and emoticon parts. Phrase numbers and
 * slash-prefixed emoticon codes are turned into parts, and other slashes stay as text. The message
 * list is static, so it is cleared first, and parts() reads the newest entries by reflection.
 */
package widget;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class MessageListTest {
  /**
   * fromEnd 0 is the newest message. The list and each message's parts are private, so they are
   * read by reflection.
   */
  private static Vector parts(int fromEnd) throws Exception {
    Field f = MessageList.class.getDeclaredField("messages");
    f.setAccessible(true);
    Vector messages = (Vector) f.get(null);
    Object message = messages.elementAt(messages.size() - 1 - fromEnd);
    Field p = MessageList.class.getDeclaredField("parts");
    p.setAccessible(true);
    return (Vector) p.get(message);
  }

  /**
   * Field 5 is the content type ("0" is a phrase number, "1" is free text) and field 6 is the
   * content.
   */
  private static String[] message(String type, String content) {
    return new String[] { "CHT", "1", "0", "小明 说:", "0", type, content, "0" };
  }

  @Test
  public void phrasesEmoticonCodesAndPlainSlashes() throws Exception {
    MessageList.clear();
    MessageList.addMessage(message("0", "2"));
    // Phrase numbers count from 1: "2" gives presetMessages[1].
    assertEquals(MessageList.presetMessages[1], parts(0).elementAt(0));

    MessageList.addMessage(message("1", "hi/" + MessageList.emoticonCodes[4] + "ok"));
    Vector p = parts(0);
    assertEquals(3, p.size());
    assertEquals("hi", p.elementAt(0));
    // An emoticon becomes a Byte of its code's index plus 1: emoticonCodes[4] gives 5. The text on
    // either side becomes separate parts.
    assertEquals(new Byte((byte) 5), p.elementAt(1));
    assertEquals("ok", p.elementAt(2));

    MessageList.addMessage(message("1", "/" + MessageList.emoticonCodes[31]));
    assertEquals(1, parts(0).size());
    assertEquals(new Byte((byte) 32), parts(0).elementAt(0));

    // Slashes that are not read as an emoticon code stay inside one plain text part.
    MessageList.addMessage(message("1", "a/b/1"));
    assertEquals(1, parts(0).size());
    assertEquals("a/b/1", parts(0).elementAt(0));

    MessageList.addMessage(message("1", "1/2 /00"));
    assertEquals("1/2 /00", parts(0).elementAt(0));
  }
}

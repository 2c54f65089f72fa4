/*
 * Plays chat through the real key path in a game against Peer. chatMenu opens the chat submenu
 * once no send is pending. Each pick must add one entry to MessageList; newest waits for that
 * entry by count and then returns its parts. Parts are Strings for text and Bytes for emoticons.
 * The peer checks the CHT texts the client sends and sends one back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import widget.MessageList;

/** Chat at the table: a phrase, an emoticon, typed text with an emoticon; the other side's mark. */
public class ChatTest {
  private static ChessCanvas canvas;

  private static Vector messages() throws Exception {
    Field f = MessageList.class.getDeclaredField("messages");
    f.setAccessible(true);
    return (Vector) f.get(null);
  }

  private static Vector newest(int count) throws Exception {
    // Entries are added from another thread, so the count is polled rather than read once.
    Emulator.waitFor(() -> messages().size() == count);
    return (Vector) Emulator.get(messages().lastElement(), "parts");
  }

  private static void chatMenu(char item) throws Exception {
    Emulator.waitFor(() -> Emulator.getInt(canvas, "networkState") == 0);
    Emulator.press('1');
    Emulator.screen(6);
    Emulator.press(21);
    Emulator.press(item);
  }

  @Test
  public void phraseEmoticonAndTypedText() throws Exception {
    Peer peer = Emulator.startGame();
    canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");

    chatMenu('1');
    Emulator.screen(7);
    Emulator.press('3');
    Emulator.screen(3);
    // Digit 3 picks presetMessages[2], because the digits count from 1.
    assertEquals(MessageList.presetMessages[2], newest(1).elementAt(0));
    assertEquals("红方 说:", Emulator.get(messages().lastElement(), "text"));
    peer.await("CHT 4");

    chatMenu('2');
    Emulator.screen(8);
    // Two steps right from the start of the grid pick emoticon 3.
    Emulator.key(Canvas.RIGHT);
    Emulator.key(Canvas.RIGHT);
    Emulator.fire();
    assertEquals(new Byte((byte) 3), newest(2).elementAt(0));

    chatMenu('3');
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) MainMidlet.display.getCurrent();
    box.setString("好");
    canvas.commandAction(new Command("表情", Command.SCREEN, 1), box);
    Emulator.screen(8);
    // The emoticon screen opens on the last pick, so FIRE picks 3 again and returns to the text
    // box.
    Emulator.fire();
    Emulator.shows(box);
    box.insert("棋/", box.size());
    canvas.commandAction(new Command("发送", Command.OK, 1), box);
    Vector parts = newest(3);
    assertEquals("好", parts.elementAt(0));
    assertEquals(new Byte((byte) 3), parts.elementAt(1));
    assertEquals("棋/", parts.elementAt(2));
    // On the wire the emoticon becomes "/03" between the two texts, and the typed "/" stays as it
    // is.
    assertTrue(peer.await("CHT 1\034" + canvas.accountId + "\034红方 说:\0340\0341\034好/03棋/").length() > 0);

    // the other side's message arrives with the new-message mark
    Emulator.screen(3);
    // Phrase 5 from the other side maps to presetMessages[4] and sets MessageList.dirty.
    peer.send("CHT 3\0340\0340\0345");
    Emulator.waitFor(() -> MessageList.dirty);
    assertEquals(MessageList.presetMessages[4], newest(4).elementAt(0));
    peer.close();
  }
}

/*
 * Checks the byte framing that sessions put on the wire. A text is written as a two-byte length
 * followed by its UTF-8 bytes, and xorBytes XORs the bytes after the header with a one-byte key
 * taken from the first two bytes. The anonymous BaseSession exists only so that xorBytes can be
 * called; its other methods do nothing.
 */
package net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class FramingTest {
  private static final BaseSession SESSION = new BaseSession() {
    public void stop() {}
    public void run() {}
    public boolean send(String[] data) { return false; }
  };

  private static byte[] frame(String text) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DataOutputStream(out).writeUTF(text);
    return out.toByteArray();
  }

  @Test
  public void xorKeyIsTheLowLengthByteOrTheHighOneWhenLowIsZero() throws Exception {
    // "VER 1\034x\r" is eight bytes long, so the length bytes are 0 and 8, and every byte from
    // index 2 on is XORed with 8.
    byte[] plain = frame("VER 1\034x\r");
    byte[] sent = SESSION.xorBytes(frame("VER 1\034x\r"), 2);
    assertEquals(plain[0], sent[0]);
    assertEquals(plain[1], sent[1]);
    for (int i = 2; i < plain.length; i++) {
      assertEquals((byte) (plain[i] ^ plain[1]), sent[i]);
    }
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 256; i++) text.append('a');
    // A 256-character text gives length bytes 1 and 0; the low byte is zero, so the high byte 1
    // becomes the key.
    byte[] big = SESSION.xorBytes(frame(text.toString()), 2);
    assertEquals(0, big[1]);
    assertEquals((byte) ('a' ^ 1), big[2]);
    // the receiving side XORs again with the same key and reads the text back
    byte[] back = SESSION.xorBytes(sent, 2);
    assertEquals("VER 1\034x\r", new DataInputStream(new ByteArrayInputStream(back)).readUTF());
  }

  @Test
  public void httpBodyKeyComesFromTheSequenceBytes() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.writeShort(257);
    data.writeUTF("LVE \r");
    // writeShort(257) puts 1 and 1 in front of the framed text, so the key is 1; index 4 is the
    // first text byte after the framed text's own two length bytes.
    byte[] body = SESSION.xorBytes(out.toByteArray(), 4);
    assertEquals((byte) ('L' ^ 1), body[4]);
  }
}

/*
 * Tests that a SocketEndpoint's 10-byte form round-trips and is formatted as a socket URL. Game
 * id, port and address bytes are read as unsigned.
 */
package widget;

import static org.junit.Assert.*;

import org.junit.Test;

public class SocketEndpointTest {
  @Test
  public void bytesRoundTripAndFormatAsSocketUrl() {
    SocketEndpoint ep = new SocketEndpoint();
    ep.gameId = 10001;
    ep.channel = 3;
    ep.addressBytes = new byte[] { (byte) 192, (byte) 168, 0, 1, 0x4e, 0x21 };
    byte[] bytes = ep.toBytes();
    assertArrayEquals("a second encoding replaces the first", bytes, ep.toBytes());
    // The layout is game id (2), channel (2), address (4) and port (2): ten bytes in all.
    assertEquals(10, bytes.length);
    SocketEndpoint back = SocketEndpoint.fromBytes(bytes);
    assertEquals(10001, back.gameId);
    assertEquals(3, back.channel);
    assertEquals("socket://192.168.0.1:20001", back.address);
    // Bytes are joined high first and unsigned: 1 × 256 + 255 = 511.
    assertEquals(511, SocketEndpoint.toUnsignedShort((byte) 1, (byte) -1));

    // a high port and game id stay unsigned
    back = SocketEndpoint.fromBytes(new byte[] { (byte) 0x9c, 0x40, 0, 3, 10, 0, 0, 2, (byte) 0xc3, 0x50 });
    // 0x9c40 = 40000 and 0xc350 = 50000. Read as signed shorts, both would be negative.
    assertEquals(40000, back.gameId);
    assertEquals("socket://10.0.0.2:50000", back.address);
  }
}

/*
 * Packs a game id, a channel and a six-byte address into a 10-byte big-endian record, reads such a
 * record back, and turns the address bytes into a socket URL. toBytes reuses one static buffer and
 * stream shared by every instance, so calls must not overlap.
 */
package widget;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SocketEndpoint {
    public int gameId;

    public int channel;

    public String address;
    public byte[] addressBytes;
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream output = new DataOutputStream(buffer);

    public SocketEndpoint() {
      this.addressBytes = new byte[6];
    }

    public final byte[] toBytes() {
      try {
        // reset empties the shared buffer so each call returns only this record; writeShort keeps
        // the low 16 bits, high byte first.
        buffer.reset();
        output.writeShort(this.gameId);
        output.writeShort(this.channel);
        // addressBytes is written as stored, so setting address alone does not change the output.
        buffer.write(this.addressBytes);
      } catch (IOException _e) {
      }
      return buffer.toByteArray();
    }

    /**
     * Reads 10 bytes, high byte first: the game id in 0-1, channel in 2-3, address in 4-9. The array
     * must hold at least 10 bytes.
     */
    public static final SocketEndpoint fromBytes(byte[] data) {
      SocketEndpoint endpoint = new SocketEndpoint();
      endpoint.gameId = toUnsignedShort(data[0], data[1]);
      endpoint.channel = toUnsignedShort(data[2], data[3]);
      System.arraycopy(data, 4, endpoint.addressBytes, 0, 6);
      endpoint.address = formatAddress(endpoint.addressBytes);
      return endpoint;
    }

    // four address bytes followed by a two-byte port, as a socket URL
    public static final String formatAddress(byte[] bytes) {
      int port = toUnsignedShort(bytes[4], bytes[5]);
      StringBuffer url = new StringBuffer("socket://");

      for(int i = 0; i < 3; ++i) {
         // & 255 prints each byte as 0 to 255 instead of a negative value.
         url.append(bytes[i] & 255).append('.');
      }

      url.append(bytes[3] & 255).append(':').append(port);
      return url.toString();
    }

    public static final int toUnsignedShort(byte high, byte low) {
       // Masking removes sign extension: bytes 0x01 and 0xFF give 256 + 255 = 511.
       return ((high & 255) << 8) + (low & 255);
    }
}

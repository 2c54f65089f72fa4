package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/** A second player for the tests: speaks the platform's framed protocol to the stand-in. */
public final class Peer {
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  /** Every message received, as "WORD fields" with the fields split by \034. */
  public final Vector<String> received = new Vector<String>();
  public String id;

  public Peer(int port) throws IOException {
    socket = new Socket("127.0.0.1", port);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    // Every connection opens with this DSC message before anything else.
    send("DSC 8192\0344\034peer\0342\034176\034205\03412\03412");
  }

  /** Registers a new account on the lobby and returns a peer logged in to the given game port. */
  public static Peer inRoom(String nick, int port) throws Exception {
    Peer lobby = new Peer(20000);
    lobby.send("REG " + nick + "\034abcdef\0341\03419900101\03413800138000\034\0343\034");
    // Field 1 of the register answer is the new account id.
    String id = lobby.read().split("\034")[1];
    lobby.socket.close();
    Peer peer = new Peer(port);
    peer.id = id;
    // The reader starts before LGN is sent, so the answer to the login is not missed.
    new Thread(() -> {
      try {
        for (;;) peer.received.add(peer.read());
      } catch (IOException e) {
      }
    }).start();
    peer.send("LGN " + id + "\034abcdef\0340\0340");
    return peer;
  }

  public void send(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // writeUTF adds the two-byte length prefix; the key then comes from that prefix.
    new DataOutputStream(bytes).writeUTF(text + "\r");
    byte[] data = xor(bytes.toByteArray());
    out.write(data);
    out.flush();
  }

  private String read() throws IOException {
    // The length bytes are put back in front of the body so xor finds the same key and readUTF can
    // parse the frame.
    int length = in.readUnsignedShort();
    byte[] data = new byte[length + 2];
    data[0] = (byte) (length >> 8);
    data[1] = (byte) length;
    in.readFully(data, 2, length);
    return new DataInputStream(new ByteArrayInputStream(xor(data))).readUTF();
  }

  /** The frame's XOR: every byte after the length with its low byte (the high one where that is 0). */
  private static byte[] xor(byte[] data) {
    // Example: length 0x0105 gives key 0x05; length 0x0200, whose low byte is 0, gives key 0x02.
    // The length bytes themselves are left as they are.
    byte key = data[1] == 0 ? data[0] : data[1];
    for (int i = 2; i < data.length; i++) data[i] ^= key;
    return data;
  }

  /** Waits for a received message that starts with the given text. */
  public String await(String start) throws Exception {
    Emulator.waitFor(() -> {
      // toArray takes a snapshot while the reader thread keeps adding, and one frame may carry
      // several messages separated by \r.
      for (String text : received.toArray(new String[0])) {
        for (String m : text.split("\r")) if (m.startsWith(start)) return true;
      }
      return false;
    });
    // Scans again to return the first match in arrival order.
    for (String text : received.toArray(new String[0])) {
      for (String m : text.split("\r")) if (m.startsWith(start)) return m;
    }
    return null;
  }

  public void close() throws IOException {
    socket.close();
  }
}

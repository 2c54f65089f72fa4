package net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import unnamed.ChessCanvas;
import unnamed.Emulator;

/** HttpSession's requests and replies against a gateway played by the test on the proxy port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpSessionTest {
  private static ChessCanvas canvas;
  private static HttpServer gateway;
  /**
   * The handler thread fills these queues and the test thread drains them, so blocking queues are
   * used.
   */
  private static final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
  private static final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

  @BeforeClass
  public static void started() throws Exception {
    canvas = Emulator.startAtMainMenu();
    gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
    gateway.createContext("/", exchange -> {
      byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
      InputStream in = exchange.getRequestBody();
      // Loops because a single read may return fewer bytes than Content-Length.
      for (int n = 0; n < body.length; n += in.read(body, n, body.length - n)) {}
      // The key rule matches xorBytes: the low byte of the first two, or the high byte when the
      // low one is zero. Sequence 256 gives key 1 from byte 0, and 257 gives key 1 from byte 1.
      byte key = body[1] == 0 ? body[0] : body[1];
      int sequence = (body[0] & 0xff) << 8 | body[1] & 0xff;
      // A sequence above 256 carries one extra byte at the end that is not XORed; it is reported
      // after a second colon, as in "257:...:1".
      int end = sequence > 256 ? body.length - 1 : body.length;
      StringBuffer text = new StringBuffer(sequence + ":");
      byte[] plain = new byte[end - 2];
      for (int i = 2; i < end; i++) plain[i - 2] = (byte) (body[i] ^ key);
      text.append(new String(plain, "UTF-8"));
      if (sequence > 256) text.append(":").append(body[body.length - 1]);
      requests.add(text.toString());
      String reply = replies.poll();
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      new DataOutputStream(frame).writeUTF(reply == null ? "IDL \r" : reply);
      byte[] data = frame.toByteArray();
      // The reply takes its key from its own length bytes, so the five-byte "IDL \r" is XORed with
      // 5.
      byte k = data[1] == 0 ? data[0] : data[1];
      for (int i = 2; i < data.length; i++) data[i] ^= k;
      exchange.sendResponseHeaders(200, data.length);
      OutputStream out = exchange.getResponseBody();
      out.write(data);
      out.close();
    });
    gateway.start();
  }

  private static String request() throws Exception {
    // Waits up to ten seconds because the session posts from its own thread.
    String text = requests.poll(10, TimeUnit.SECONDS);
    assertNotNull("no request", text);
    return text;
  }

  @Test
  public void gamAloneThenSidThenEndAlone() throws Exception {
    HttpSession session = new HttpSession("http://proxy.mobiplay.example/mgsproxy/MGSProxy2.dll", "", "DSC x\r",
        canvas, false);
    // Queued before the sends, so the first reply hands out the SID and the second carries a tip
    // that the canvas shows as a message.
    replies.add("SID 7\r");
    replies.add("IDL \rTIP 1\034详情\r");
    session.send(new String[] { "GAM 127.0.0.1", "20001" });
    session.send(new String[] { "LGN 100001", "abcdef", "0", "0" });
    assertEquals("256:GAM 127.0.0.1\03420001\r", request());
    // The second text gets sequence 257, the description prefix, "&SID=7" taken from the first
    // reply, and trailer byte 1.
    assertEquals("257:DSC x\rLGN 100001\034abcdef\0340\0340\r&SID=7:1", request());
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 8);
    assertEquals("详情", ((String[]) Emulator.get(Emulator.get(canvas, "messageText"), "lines"))[0]);
    assertEquals(1, session.mode);

    session.send(new String[] { "TIP 1", "101", "1" });
    session.stop();
    assertEquals("258:TIP 1\034101\0341\r&SID=7:1", request());
    // stop() posts END after the queued TIP; only then does the mode drop back to 0 and the
    // sequence restart at 256.
    assertEquals("259:END \r&SID=7:1", request());
    Emulator.waitFor(() -> session.mode == 0);
    session.send(new String[] { "VER x" });
    assertEquals("mode 0 texts start with the description", "256:DSC x\rVER x\r", request());
    // Leaves this session closed and the canvas back at menuState 0 for the next test.
    Emulator.set(session, "closed", true);
    Emulator.set(canvas, "tips", new String[] { "提示" });
    Emulator.set(canvas, "menuState", 0);
  }

  @Test
  public void networkErrors() throws Exception {
    Emulator.set(canvas, "sayings", new String[] { "一句" });
    for (String name : new String[] { "levelTitle", "upgradeValue", "upgradeUnit" }) Emulator.set(canvas, name, "");
    // Loads one game and one room so the error handlers have a game list to work from.
    Emulator.call("handleGameList", (Object) new String[] { "GML", "4", "1", "10001", "中国象棋", "35", "2", "1",
        "1", "新手房", "提示", "127.0.0.1", "20001", "0", "1", "40" });
    canvas.onNetworkError(0, 0);
    assertEquals("no new address from the lookup", "指定的网络路径没有找到", dialog());

    Emulator.set(canvas, "session", Emulator.sink());
    Emulator.set(canvas, "sendParams", new String[] { "LGN 1", "pw", "0", "0" });
    // With sendParams set, this error makes the canvas resend the saved login through the sink
    // session.
    canvas.onNetworkError(8, 1);
    Object session = Emulator.get(canvas, "session");
    Emulator.waitFor(() -> "LGN 1\034pw\0340\0340\r".equals(Emulator.get(session, "lastMessage")));

    // onNetworkError(1, 1) drops the session and goes back to screen 1.
    canvas.onNetworkError(1, 1);
    assertNull(Emulator.get(canvas, "session"));
    assertEquals(1, Emulator.getInt(canvas, "screenId"));
    assertEquals("连接中断", dialog());

    HttpSession http = new HttpSession("http://proxy.mobiplay.example/x", "", "DSC x\r", canvas, false);
    http.mode = 1;
    Emulator.set(canvas, "serverType", 2);
    Emulator.set(canvas, "session", http);
    canvas.onMessage(new String[] { "TMO" });
    assertEquals("the server's timeout goes back to the game list", 0, http.mode);
    assertEquals(1, Emulator.getInt(canvas, "screenId"));
    assertEquals("服务器超时", dialog());

    // the gateway is gone: the eleventh failed request shows the error
    gateway.stop(0);
    // The dialog is polled rather than asserted at once because the failing posts and their count
    // run on the session's thread.
    http.send(new String[] { "VER x" });
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    assertEquals("网络繁忙,请稍候再试", dialog());
    assertEquals(11, ((Integer) Emulator.get(http, "errorCount")).intValue());
    // Restores the server type changed above, so later tests on the shared canvas see 0.
    Emulator.set(canvas, "serverType", 0);
  }

  /**
   * Each dialog check also resets menuState to 0, so a later dialog can be told apart from this
   * one.
   */
  private static String dialog() throws Exception {
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    Emulator.set(canvas, "menuState", 0);
    return (String) Emulator.get(Emulator.get(canvas, "dialog"), "message");
  }
}

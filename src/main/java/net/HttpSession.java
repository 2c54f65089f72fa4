/*
 * Carries the command queue over separate HTTP POST requests. send formats a command and starts or
 * wakes a single worker thread; run batches queued commands into one masked frame, or builds an
 * LVE poll when idle in mode 1, and sendRequest posts it and parses the reply. Mode 0 is before a
 * session exists: a SID reply switches to mode 1, where the session id is appended to every frame,
 * and a reply to an END request returns to mode 0. A frame stays in pending until a 200 reply, so
 * it is resent after any failure.
 */
package net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.ChessCanvas;
import util.GraphicsUtil;

public final class HttpSession
    extends BaseSession
{
    private boolean proxied;
    /**
     * Counter written as the first two bytes of each frame; 256 marks every mode 0 frame and is
     * restored when a SID reply arrives, so the first mode 1 frame carries 257.
     */
    private int sequence = 256;
    private int sessionId;
    /**
     * Masked frame awaiting a successful reply; while it is set, run resends it instead of taking
     * anything new from the queue.
     */
    private byte[] pending;
    private String proxyUrl;
    private HttpConnection httpConn;
    private StringBuffer sendBuffer = new StringBuffer();
    private boolean endSent;
    private int errorCount;

    public HttpSession(String url, String proxyPath, String initMsg, ChessCanvas listener, boolean proxied)
    {
        this.proxied = proxied;
        this.url = url;
        if(proxied) {
            proxyUrl = "http://10.0.0.172:80/" + proxyPath;
        }
        initMessage = initMsg;
        this.listener = listener;
    }

    public void stop()
    {
        send(new String[] {
            "END "
        });
    }

    public void close()
    {
        super.close();
        if(httpConn != null) {
            try {
                httpConn.close();
            }
            catch(IOException e) { }
            httpConn = null;
        }
    }

    public boolean send(String data[])
    {
        for(int i = 0; i < data.length - 1; i++) {
            // Fields are joined with the 0x1C character and the line ends with CR, so
            // {"MOV","1","2"} becomes MOV, 0x1C, 1, 0x1C, 2, CR.
            textBuffer.append(data[i]).append('\034');
        }

        String line = textBuffer.append(data[data.length - 1]).append('\r').toString();
        textBuffer.setLength(0);
        long now = System.currentTimeMillis();
        boolean dispatched = false;
        // An identical line within 3000 ms of the last accepted one is dropped and send returns
        // false.
        if(now - lastSendTime > 3000L || !line.equals(lastMessage)) {
            queue.addElement(line);
            lastMessage = line;
            if(thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            else {
                synchronized(this) {
                    notify();
                }
            }
            lastSendTime = now;
            dispatched = true;
        }
        return dispatched;
    }

    public void run()
    {
        while(!closed)
            try {
                byteBuffer.reset();
                sendBuffer.setLength(0);
                synchronized(this) {
                    // In mode 0 the worker sleeps until send notifies it; in mode 1 it wakes after
                    // at most 3800 ms so an idle session still polls with LVE.
                    if(queue.isEmpty() && pending == null) {
                        if(mode == 0) {
                            wait();
                        }
                        else {
                            wait(3800L);
                        }
                    }
                }
                if(pending != null) {
                    sendRequest(false);
                } else
                if(!queue.isEmpty()) {
                    if(mode == 0) {
                        // Mode 0 frames carry the fixed counter 256 and begin with initMessage.
                        dataOut.writeShort(256);
                        sendBuffer.append(initMessage);
                    } else {
                        dataOut.writeShort(++sequence);
                    }
                    int index = 1;
                    // A GAM (before login) or END (in a session) message must travel alone in its request
                    for(boolean alone = false; !queue.isEmpty() && !alone; index++) {
                        String cmd = (String)queue.firstElement();
                        if(mode == 0 && cmd.substring(0, 3).equals("GAM")) {
                            // A GAM or END found after other commands is left for the next
                            // request.
                            if(index != 1) {
                                break;
                            }
                            // A GAM command discards the initMessage prefix and is sent on its
                            // own.
                            sendBuffer.setLength(0);
                            alone = true;
                        } else
                        if(mode == 1 && cmd.substring(0, 3).equals("END")) {
                            if(index != 1) {
                                break;
                            }
                            alone = true;
                            endSent = true;
                        }
                        sendBuffer.append(cmd);
                        queue.removeElementAt(0);
                    }

                    if(mode == 1) {
                        sendBuffer.append("&SID=").append(sessionId);
                    }
                    dataOut.writeUTF(sendBuffer.toString());
                    // The buffer holds the two-byte counter, then the two-byte UTF length, then
                    // the text; masking from offset 4 leaves both headers readable, and the key
                    // comes from the counter.
                    pending = xorBytes(byteBuffer.toByteArray(), 4);
                    sendRequest(true);
                } else
                if(!closed) {
                    dataOut.writeShort(++sequence);
                    dataOut.writeUTF(sendBuffer.append("LVE ").append('\r').append("&SID=").append(sessionId).toString());
                    pending = xorBytes(byteBuffer.toByteArray(), 4);
                    sendRequest(false);
                }
                // Fixed pause between requests.
                Thread.sleep(1000L);
            }
            catch(InterruptedException e) { }
            catch(IOException e) {
                e.printStackTrace();
                close();
                // A failed request leaves pending set for a retry; only after more than 10
                // consecutive failures, a count reset by any 200 reply, is the queue dropped and
                // the listener told.
                errorCount++;
                if(errorCount > 10) {
                    onError(e);
                }
            }
    }

    public void onError(IOException e)
    {
        queue.removeAllElements();
        pending = null;
        listener.setNetworkState(0);
        int errorType;
        // The exception type is mapped to codes 0 to 5 for the listener.
        if(e instanceof ConnectionNotFoundException) {
            errorType = 0;
        } else
        if(e instanceof InterruptedIOException) {
            errorType = 1;
        } else
        if(e instanceof EOFException) {
            errorType = 2;
        } else
        if(e instanceof UnsupportedEncodingException) {
            errorType = 3;
        } else
        if(e instanceof UTFDataFormatException) {
            errorType = 4;
        } else {
            errorType = 5;
        }
        listener.onNetworkError(errorType, mode);
    }

    private void sendRequest(boolean hasData)
        throws IOException
    {
        if(proxied) {
            httpConn = (HttpConnection)Connector.open(proxyUrl, Connector.READ_WRITE, true);
            httpConn.setRequestProperty("X-Online-Host", url);
        } else {
            httpConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        }
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/octet-stream");
        // The two UTF length bytes are not counted, and mode 1 adds one trailing byte. Example: a
        // 20-byte frame posts 18 bytes in mode 0 and 19 in mode 1.
        int length = pending.length - 2;
        if(mode == 1) {
            length++;
        }
        httpConn.setRequestProperty("Content-Length", Integer.toString(length));
        output = httpConn.openOutputStream();
        // Bytes 2 and 3 hold the UTF length prefix, which is not sent
        output.write(pending, 0, 2);
        output.write(pending, 4, pending.length - 4);
        if(mode == 1) {
            output.write(1);
        }
        // State 5 reports a new data frame, 6 a resend or an LVE poll.
        listener.setNetworkState(hasData ? 5 : 6);
        int code = httpConn.getResponseCode();
        input = httpConn.openDataInputStream();
        if(code == 200) {
            int len = input.readUnsignedShort();
            // The reply length is rebuilt in front of the body so xorBytes picks its key from the
            // same header and readUTF can parse the whole buffer.
            byte data[] = new byte[len + 2];
            data[0] = (byte)(len >>> 8);
            data[1] = (byte)len;
            input.readFully(data, 2, len);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(xorBytes(data, 2)));
            String line = DataInputStream.readUTF(in);
            pending = null;
            errorCount = 0;
            if(endSent) {
                mode = 0;
                endSent = false;
            }
            listener.setNetworkState(0);
            int lineEnd;
            while((lineEnd = line.indexOf('\r')) >= 0) {
                String message = line.substring(0, lineEnd);
                String word = message.substring(0, 3);
                line = line.substring(lineEnd + 1);
                // IDL lines are skipped.
                if(idlTag.equals(word)) {
                    continue;
                }
                String pieces[] = GraphicsUtil.split(word, message.substring(4), '\034');
                // A SID reply stores the session id, restarts the counter and puts initMessage at
                // the head of the queue so it goes out first in the new session.
                if(pieces[0].equals("SID")) {
                    sessionId = Integer.parseInt(pieces[1]);
                    sequence = 256;
                    mode = 1;
                    queue.insertElementAt(initMessage, 0);
                } else {
                    listener.onMessage(pieces);
                }
            }
        }
        // Each request gets its own connection, closed whatever the response code; a non-200 reply
        // leaves pending set for a resend.
        close();
    }
}

/*
 * Shared state and helpers for a client session that queues text commands and exchanges
 * XOR-masked, length-prefixed UTF frames with a server, reporting back to a ChessCanvas listener.
 * Subclasses implement send and stop and drive a worker thread through run, while close releases
 * the streams and xorBytes masks or unmasks a frame in place.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.ChessCanvas;

public abstract class BaseSession
    implements Runnable
{
	
	
	  public static String errorMessages[] = {
	    "指定的网络路径没有找到", "连接中断", "读取的数据不完整", "发现无法显示的字符", "读取的字符编码有误", "网络繁忙,请稍候再试", "网络传输中发生未知错误", "您取消了网络连接"
    };

    public static String idlTag = "IDL";
    protected boolean closed;
    public int mode;
    protected int connId;
    /**
     * lastSendTime and lastMessage let subclasses drop a repeat of the same command sent within a
     * short window.
     */
    protected long lastSendTime = System.currentTimeMillis();
    protected String lastMessage = "";
    protected String url;
    protected String initMessage;
    protected Vector queue = new Vector();
    protected StringBuffer textBuffer = new StringBuffer();
    protected ChessCanvas listener;
    protected DataInputStream input;
    protected OutputStream output;
    protected ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    protected DataOutputStream dataOut = new DataOutputStream(byteBuffer);
    protected volatile Thread thread;

    public BaseSession()
    {
    }

    // XORs the bytes from offset on with a key taken from the two-byte header
    protected final byte[] xorBytes(byte data[], int offset)
    {
        // The key is the low byte of the big-endian two-byte header, or its high byte when the low
        // byte is zero; for example a header of 0x0105 gives key 0x05. XOR is its own inverse, so
        // the same call masks and unmasks.
        byte key = data[1] == 0 ? data[0] : data[1];
        for(int i = offset; i < data.length; i++)
            data[i] = (byte)(data[i] ^ key);

        return data;
    }

    public abstract void stop();

    public abstract boolean send(String data[]);

    public void close()
    {
        if(input != null)
        {
            try
            {
                input.close();
            }
            catch(IOException e) { }
            // Each stream is nulled after closing so a second close does nothing more.
            input = null;
        }
        if(output != null)
        {
            try
            {
                output.close();
            }
            catch(IOException e) { }
            output = null;
        }
    }
}

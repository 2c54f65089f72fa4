/*
 * Carries the same command protocol over one persistent stream connection. run opens the
 * connection and writes the masked initMessage; in mode 0 it then alternates one queued command
 * with one read response until the queue is empty, then closes. In mode 1 it starts a writer
 * thread that drains the queue whenever send notifies it, while run keeps reading responses until
 * close clears the connection. stop and close clear thread, which ends the writer once the queue
 * is empty.
 */
package net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.ChessCanvas;
import util.GraphicsUtil;

public final class SocketSession extends BaseSession
{

    public SocketSession(int mode, int connId, String url, String initMsg, ChessCanvas app)
    {
        this.mode = mode;
        this.connId = connId;
        this.url = url;
        initMessage = initMsg;
        listener = app;
        // Each session is stored in a static table by connId; a later session with the same connId
        // replaces the entry.
        instances.put(new Integer(connId), this);
    }

    public void stop()
    {
        // Wakes the writer, which then closes the connection.
        synchronized(this)
        {
            thread = null;
            notify();
        }
    }

    public boolean send(String data[])
    {
        for(int i = 0; i < data.length - 1; i++)
            textBuffer.append(data[i]).append('\034');

        String line = textBuffer.append(data[data.length - 1]).append('\r').toString();
        long now = System.currentTimeMillis();
        boolean dispatched = false;
        // lastSendTime updates on every call, even a dropped one, so an identical line keeps being
        // dropped as long as each repeat arrives within 1000 ms of the previous call.
        if(!line.equals(lastMessage) || now - lastSendTime > 1000L)
        {
            listener.setNetworkState(5);
            queue.addElement(line);
            if(thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            lastMessage = line;
            dispatched = true;
            // Only mode 1 has a writer waiting to be woken; in mode 0 run drains the queue itself.
            if(mode == 1)
            {
                synchronized(this)
                {
                    notify();
                }
            }
        }
        textBuffer.setLength(0);
        lastSendTime = now;
        return dispatched;
    }

    public void close()
    {
        super.close();
        if(streamConn != null)
        {
            try
            {
                streamConn.close();
            }
            catch(IOException e) { }
            streamConn = null;
        }
        // Clearing thread lets the next send start a fresh connection thread.
        thread = null;
    }

    public void run()
    {
        try
        {
            streamConn = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
            input = streamConn.openDataInputStream();
            output = streamConn.openOutputStream();
            byteBuffer.reset();
            dataOut.writeUTF(initMessage);
            // This frame has only the UTF length header, so masking starts at offset 2.
            output.write(xorBytes(byteBuffer.toByteArray(), 2));
            output.flush();
            if(mode == 0)
            {
                while(!queue.isEmpty())
                {
                    sendNext();
                    readResponse();
                }
                close();
            } else
            {
                // Writer thread; this thread keeps reading responses
                (new Thread()
                {

                    public void run()
                    {
                        do
                        {
                            // The writer exits only once it is stopped and nothing is left to
                            // send, so commands queued before stop are still written.
                            if(session.thread == null && session.queue.isEmpty())
                                break;
                            synchronized(session)
                            {
                                if(session.queue.isEmpty() && session.thread != null)
                                    try
                                    {
                                        session.wait();
                                    }
                                    catch(InterruptedException e) { }
                            }
                            try
                            {
                                while(!session.queue.isEmpty())
                                    session.sendNext();
                            }
                            catch(IOException e)
                            {
                                session.onError(e);
                            }
                        } while(true);
                        session.close();
                    }

                    private final SocketSession session = SocketSession.this;

                }).start();
                // Reading continues until close nulls streamConn; a read on a closed stream throws
                // and lands in the handler below.
                while(streamConn != null)
                    readResponse();
            }
        }
        catch(IOException e)
        {
            // Errors after stop or close have cleared thread are not reported.
            if(thread != null)
                onError(e);
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            // Code 7 reports that opening the connection was refused with a SecurityException.
            listener.onNetworkError(7, connId);
        }
    }

    private void sendNext()
        throws IOException
    {
        String line = (String)queue.firstElement();
        byteBuffer.reset();
        dataOut.writeUTF(line);
        output.write(xorBytes(byteBuffer.toByteArray(), 2));
        output.flush();
        // The command is removed only after it is written, so a failed write leaves it at the head
        // of the queue.
        queue.removeElementAt(0);
        if(queue.isEmpty())
            listener.setNetworkState(0);
    }

    public void onError(IOException e)
    {
        e.printStackTrace();
        listener.setNetworkState(0);
        close();
        if(e instanceof ConnectionNotFoundException)
            listener.onNetworkError(0, connId);
        else
        if(e instanceof InterruptedIOException)
            listener.onNetworkError(1, connId);
        else
        if(e instanceof EOFException)
        {
            // End of stream is reported as code 8 on connection 1 and as code 2 on any other.
            if(connId == 1)
                listener.onNetworkError(8, connId);
            else
                listener.onNetworkError(2, connId);
        } else
        if(e instanceof UnsupportedEncodingException)
            listener.onNetworkError(3, connId);
        else
        if(e instanceof UTFDataFormatException)
            listener.onNetworkError(4, connId);
        else
            listener.onNetworkError(6, connId);
    }

    private void readResponse()
        throws IOException
    {
        int len = input.readUnsignedShort();
        byte data[] = new byte[len + 2];
        // The length is rebuilt in front of the body so xorBytes derives the key from the same
        // header.
        data[0] = (byte)(len >>> 8);
        data[1] = (byte)len;
        input.readFully(data, 2, len);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(xorBytes(data, 2)));
        String line = DataInputStream.readUTF(in);
        int lineEnd;
        while((lineEnd = line.indexOf('\r')) >= 0) 
        {
            String message = line.substring(0, lineEnd);
            String word = message.substring(0, 3);
            line = line.substring(lineEnd + 1);
            // Each CR-terminated line is split into its three-letter word and 0x1C-separated
            // fields; unlike the HTTP session, IDL lines are passed on too.
            listener.onMessage(GraphicsUtil.split(word, message.substring(4), '\034'));
        }
    }

    private static Hashtable instances = new Hashtable();
    private StreamConnection streamConn;

}

/*
 * Runs the client side of a blocking TCP socket whose reads wait in one-second slices, so a read
 * can end early. readBytes gathers exactly the requested count. It returns null quietly when
 * nothing arrived before the timeout or a wake request. It returns null with the error flag set
 * when the stream ends, fails or stalls mid-message. open clears both flags, so hasError and
 * isConnected report only failures since the last open. Reads and writes work on a local copy of
 * the socket field, so a concurrent close makes them fail rather than switch to another socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP connection to the push server; the port is the system property obretor.push.port (8000 when unset)
 */
public final class LongConnection implements Connection {
    /**
     * Socket read timeout in ms; each timeout tick adds this much to the wait counted in
     * readBytes.
     */
    private static final int SLICE = 1000;

    private final String host;
    private volatile Socket socket;
    private volatile boolean error;
    private volatile boolean wake;
    /**
     * Limit in ms on how long readBytes keeps waiting, counted in SLICE steps.
     */
    private int timeout = 10000;

    public LongConnection(String host) {
        this.host = host;
    }

    @Override
    public synchronized boolean open() {
        error = false;
        wake = false;
        try {
            Socket newSocket = new Socket();
            // With the property unset the port is 8000. The connect is bounded at 10 s, and each
            // read tick at SLICE.
            newSocket.connect(new InetSocketAddress(host, Integer.getInteger("obretor.push.port", 8000)), 10000);
            newSocket.setSoTimeout(SLICE);
            // The field is set only after a successful connect, so readers never see a half-opened
            // socket.
            socket = newSocket;
            return true;
        } catch (IOException e) {
            Logger.log("obretor_connection", "open failed: " + e);
            error = true;
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log("obretor_connection", "close failed: " + e);
            }
            socket = null;
        }
    }

    @Override
    public byte[] readBytes(int count) {
        Socket current = socket;
        if (current == null) {
            error = true;
            return null;
        }
        byte[] data = new byte[count];
        int read = 0;
        int waited = 0;
        try {
            InputStream in = current.getInputStream();
            while (read < count) {
                try {
                    int len = in.read(data, read, count - read);
                    if (len < 0) {
                        error = true;
                        return null;
                    }
                    read += len;
                } catch (SocketTimeoutException e) {
                    waited += SLICE;
                    // Example with the 10000 ms timeout: after ten empty ticks with nothing read,
                    // the call returns null without an error, as an idle wait. A wake request ends
                    // that wait at the next tick. Once some bytes have arrived, only the timeout
                    // ends the wait, and it counts as an error because the partial bytes are
                    // dropped.
                    if (read == 0 && (wake || waited >= timeout)) {
                        // Clearing the flag lets one updateKeepAlive end at most one idle wait.
                        wake = false;
                        return null;
                    }
                    if (waited >= timeout) {
                        error = true;
                        return null;
                    }
                }
            }
            return data;
        } catch (IOException e) {
            error = true;
            return null;
        }
    }

    @Override
    public boolean writeBytes(byte[] data) {
        Socket current = socket;
        try {
            current.getOutputStream().write(data);
            current.getOutputStream().flush();
            return true;
        } catch (IOException | NullPointerException e) {
            error = true;
            return false;
        }
    }

    @Override
    public boolean hasIncoming() {
        Socket current = socket;
        try {
            // available() only reports whether bytes are already buffered; it does not block.
            return current != null && current.getInputStream().available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean hasError() {
        return error;
    }

    @Override
    public void setTimeout(int millis) {
        timeout = millis;
    }

    @Override
    public void updateKeepAlive() {
        wake = true;
    }

    @Override
    public boolean isConnected() {
        Socket current = socket;
        // Connected means a live, unclosed socket and no error since the last open.
        return current != null && current.isConnected() && !current.isClosed() && !error;
    }
}

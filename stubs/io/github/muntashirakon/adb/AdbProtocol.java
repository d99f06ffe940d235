// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: the adb
// wire protocol's messages (a 24-byte little-endian header and a payload), shared with the adbd
// stand-in of the tests.
package io.github.muntashirakon.adb;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AdbProtocol {
    public static final int A_CNXN = 0x4e584e43;
    public static final int A_AUTH = 0x48545541;
    public static final int A_OPEN = 0x4e45504f;
    public static final int A_OKAY = 0x59414b4f;
    public static final int A_CLSE = 0x45534c43;
    public static final int A_WRTE = 0x45545257;
    public static final int A_STLS = 0x534c5453;

    public static final int A_VERSION = 0x01000001;
    public static final int A_STLS_VERSION = 0x01000000;
    public static final int MAX_PAYLOAD = 1024 * 1024;

    public static final int AUTH_TOKEN = 1;
    public static final int AUTH_SIGNATURE = 2;
    public static final int AUTH_RSAPUBLICKEY = 3;

    private AdbProtocol() {
    }

    public static final class Message {
        public final int command;
        public final int arg0;
        public final int arg1;
        public final byte[] payload;

        Message(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }

    public static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        b.put(payload);
        // One message at a time on the wire, whichever thread sends it.
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    /** The next message, or null at the end of the stream. */
    public static Message read(InputStream in) throws IOException {
        byte[] head = new byte[24];
        if (!readFully(in, head, true)) return null;
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
        b.getInt();
        if (b.getInt() != ~command) throw new IOException("Bad adb message header");
        if (length < 0 || length > MAX_PAYLOAD) throw new IOException("Bad adb payload length " + length);
        byte[] payload = new byte[length];
        readFully(in, payload, false);
        return new Message(command, arg0, arg1, payload);
    }

    /** False when the stream ended before the first byte; an end after it is an error. */
    static boolean readFully(InputStream in, byte[] buf, boolean endOk) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                if (off == 0 && endOk) return false;
                throw new EOFException("Stream closed");
            }
            off += n;
        }
        return true;
    }
}

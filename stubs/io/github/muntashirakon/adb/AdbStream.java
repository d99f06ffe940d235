// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: one stream
// of an adb connection (a service such as "shell,raw:<cmd>" opened with OPEN). Each WRTE waits for
// adbd's OKAY of the previous one; what adbd writes is read through openInputStream().
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class AdbStream implements Closeable {
    private final AdbConnection mConnection;
    private final int mLocalId;
    private int mRemoteId;
    private boolean mWriteReady;
    private boolean mClosed;
    private final ArrayDeque<byte[]> mRead = new ArrayDeque<>();
    private int mReadPos;

    AdbStream(AdbConnection connection, int localId) {
        mConnection = connection;
        mLocalId = localId;
    }

    synchronized void onOkay(int remoteId) {
        if (mRemoteId == 0) mRemoteId = remoteId;
        mWriteReady = true;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        if (data.length > 0) mRead.add(data);
        notifyAll();
    }

    synchronized void onClose() {
        mClosed = true;
        notifyAll();
    }

    synchronized void awaitOpen(long timeoutMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left;
        while (mRemoteId == 0 && !mClosed && (left = deadline - System.currentTimeMillis()) > 0) wait(left);
        if (mRemoteId != 0) return;
        String why = mClosed ? "adbd refused the stream" : "adbd did not open the stream in time";
        mClosed = true;
        mConnection.forget(mLocalId);
        throw new IOException(why);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException, InterruptedException {
        while (length > 0) {
            int n = Math.min(length, mConnection.maxData());
            synchronized (this) {
                while (!mWriteReady && !mClosed) wait();
                if (mClosed) throw new IOException("Stream closed");
                mWriteReady = false;
            }
            mConnection.send(AdbProtocol.A_WRTE, mLocalId, mRemoteId, Arrays.copyOfRange(bytes, offset, offset + n));
            offset += n;
            length -= n;
        }
    }

    /** Every write is sent as it is made; this only fails on a closed stream. */
    public synchronized void flush() throws IOException {
        if (mClosed) throw new IOException("Stream closed");
    }

    /** Reads what adbd wrote, then -1 once adbd closed the stream. */
    public InputStream openInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (AdbStream.this) {
                    try {
                        while (mRead.isEmpty() && !mClosed) AdbStream.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted", e);
                    }
                    byte[] head = mRead.peek();
                    if (head == null) return -1;
                    int n = Math.min(len, head.length - mReadPos);
                    System.arraycopy(head, mReadPos, b, off, n);
                    mReadPos += n;
                    if (mReadPos == head.length) {
                        mRead.poll();
                        mReadPos = 0;
                    }
                    return n;
                }
            }
        };
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (mClosed) {
                mConnection.forget(mLocalId);
                return;
            }
            mClosed = true;
            notifyAll();
        }
        mConnection.forget(mLocalId);
        mConnection.send(AdbProtocol.A_CLSE, mLocalId, mRemoteId, new byte[0]);
    }
}

// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: one
// connection to adbd. It sends CNXN, answers adbd's AUTH token with a signature by the RSA key and
// then, when adbd wants it, with the public key; or, when adbd answers STLS, switches to TLS with
// the client certificate. Then it carries the streams (OPEN/OKAY/WRTE/CLSE).
package io.github.muntashirakon.adb;

import static io.github.muntashirakon.adb.AdbProtocol.*;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class AdbConnection implements Closeable {
    /** DigestInfo of SHA-1: adbd checks the token's signature as that of a SHA-1 digest. */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final byte[] EMPTY = new byte[0];

    private final Socket mSocket;
    private final long mTimeoutMs;
    private Socket mTransport;
    private InputStream mIn;
    private OutputStream mOut;
    private boolean mIsTls;
    private volatile boolean mConnectionEstablished;
    private volatile boolean mClosed;
    private volatile int mMaxData = MAX_PAYLOAD;
    private final Map<Integer, AdbStream> mStreams = new ConcurrentHashMap<>();
    private final AtomicInteger mLastLocalId = new AtomicInteger();

    private AdbConnection(Socket socket, long timeoutMs) {
        mSocket = socket;
        mTransport = socket;
        mTimeoutMs = timeoutMs;
    }

    /** An established connection, or null when adbd was asked to allow the key and did not in time. */
    static AdbConnection open(AbsAdbConnectionManager m, String host, int port, long timeoutMs,
                              boolean throwOnUnauthorised)
            throws IOException, AdbPairingRequiredException, AdbAuthenticationFailedException {
        AdbConnection c = new AdbConnection(new Socket(), timeoutMs);
        boolean ok = false;
        try {
            c.mSocket.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMs, Integer.MAX_VALUE));
            c.mSocket.setTcpNoDelay(true);
            ok = c.handshake(m, host, port, throwOnUnauthorised);
        } finally {
            if (!ok) c.close();
        }
        return ok ? c : null;
    }

    private boolean handshake(AbsAdbConnectionManager m, String host, int port, boolean throwOnUnauthorised)
            throws IOException, AdbPairingRequiredException, AdbAuthenticationFailedException {
        long deadline = System.currentTimeMillis() + mTimeoutMs;
        mIn = mSocket.getInputStream();
        mOut = mSocket.getOutputStream();
        send(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\u0000".getBytes(StandardCharsets.UTF_8));
        boolean signed = false, keySent = false;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            Message msg;
            try {
                if (left <= 0) throw new SocketTimeoutException("adbd did not answer in time");
                mTransport.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
                msg = AdbProtocol.read(mIn);
                if (msg == null) throw new EOFException("adbd closed the connection");
            } catch (IOException e) {
                // Over TLS, adbd ends the connection when it does not know the certificate.
                if (mIsTls) throw new AdbPairingRequiredException("adbd did not take this client's certificate: pairing is required", e);
                // Once the key was sent, adbd waits for the phone's owner: no answer means no.
                if (keySent) return false;
                throw e;
            }
            switch (msg.command) {
                case A_STLS:
                    send(A_STLS, A_STLS_VERSION, 0, EMPTY);
                    upgrade(m, host, port);
                    break;
                case A_AUTH:
                    if (msg.arg0 != AUTH_TOKEN) break;
                    if (!signed) {
                        send(A_AUTH, AUTH_SIGNATURE, 0, sign(m.getPrivateKey(), msg.payload));
                        signed = true;
                    } else if (throwOnUnauthorised) {
                        throw new AdbAuthenticationFailedException("adbd did not accept the key");
                    } else if (!keySent) {
                        RSAPublicKey pub = (RSAPublicKey) m.getCertificate().getPublicKey();
                        send(A_AUTH, AUTH_RSAPUBLICKEY, 0, AndroidPubkey.encodeWithName(pub, m.getDeviceName()));
                        keySent = true;
                    }
                    break;
                case A_CNXN:
                    mMaxData = Math.min(MAX_PAYLOAD, Math.max(msg.arg1, 1));
                    mTransport.setSoTimeout(0);
                    mConnectionEstablished = true;
                    Thread reader = new Thread(this::readLoop, "adb-connection");
                    reader.setDaemon(true);
                    reader.start();
                    return true;
                default:
                    break;
            }
        }
    }

    private static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(SHA1_DIGEST_INFO);
            s.update(token);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not sign adbd's token", e);
        }
    }

    private void upgrade(AbsAdbConnectionManager m, String host, int port)
            throws IOException, AdbPairingRequiredException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLSv1.3");
            ctx.init(PairingConnectionCtx.keyManagers(m.getPrivateKey(), m.getCertificate()),
                    PairingConnectionCtx.anyPeer(), null);
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(mSocket, host, port, true);
            s.setUseClientMode(true);
            s.startHandshake();
            mTransport = s;
            mIn = s.getInputStream();
            mOut = s.getOutputStream();
            mIsTls = true;
        } catch (IOException e) {
            // adbd ends a handshake whose certificate it does not know.
            throw new AdbPairingRequiredException("TLS with adbd failed: pairing is required", e);
        } catch (GeneralSecurityException e) {
            throw new IOException("No TLS for adbd", e);
        }
    }

    private void readLoop() {
        try {
            Message msg;
            while ((msg = AdbProtocol.read(mIn)) != null) {
                AdbStream s = mStreams.get(msg.arg1);
                if (s == null) continue;
                switch (msg.command) {
                    case A_OKAY:
                        s.onOkay(msg.arg0);
                        break;
                    case A_WRTE:
                        s.onData(msg.payload);
                        send(A_OKAY, msg.arg1, msg.arg0, EMPTY);
                        break;
                    case A_CLSE:
                        mStreams.remove(msg.arg1);
                        s.onClose();
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException ignored) {
            // The connection is gone; close() below tells the streams.
        } finally {
            close();
        }
    }

    public boolean isConnectionEstablished() {
        return mConnectionEstablished && !mClosed;
    }

    AdbStream open(String destination) throws IOException, InterruptedException {
        if (!isConnectionEstablished()) throw new IOException("Not connected to adbd");
        int id = mLastLocalId.incrementAndGet();
        AdbStream s = new AdbStream(this, id);
        mStreams.put(id, s);
        send(A_OPEN, id, 0, (destination + "\u0000").getBytes(StandardCharsets.UTF_8));
        s.awaitOpen(mTimeoutMs);
        return s;
    }

    void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        AdbProtocol.write(mOut, command, arg0, arg1, payload);
    }

    int maxData() {
        return mMaxData;
    }

    void forget(int localId) {
        mStreams.remove(localId);
    }

    @Override
    public void close() {
        mClosed = true;
        try {
            mTransport.close();
        } catch (IOException ignored) {
        }
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        for (AdbStream s : mStreams.values()) s.onClose();
        mStreams.clear();
    }
}

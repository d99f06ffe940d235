// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: the client
// side of adb, with the caller's RSA key and certificate. connect() speaks to adbd at host:port
// (TCP mode, or Wireless debugging when adbd answers STLS); connectTls() first finds Wireless
// debugging's port through mDNS (Android's NsdManager, service _adb-tls-connect._tcp).
package io.github.muntashirakon.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager implements Closeable {
    private static final String TLS_SERVICE = "_adb-tls-connect._tcp";

    private int mApi = 1;
    private long mTimeoutMs = 10_000;
    private boolean mThrowOnUnauthorised;
    private volatile AdbConnection mAdbConnection;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    /** The Android API level of the device adbd runs on. */
    public void setApi(int api) {
        mApi = api;
    }

    /** How long a connect, and a stream's opening, may take. */
    public void setTimeout(long timeout, TimeUnit unit) {
        mTimeoutMs = unit.toMillis(timeout);
    }

    /** Whether a key adbd does not know throws instead of being offered for the owner's approval. */
    public void setThrowOnUnauthorised(boolean throwOnUnauthorised) {
        mThrowOnUnauthorised = throwOnUnauthorised;
    }

    /**
     * Replaces any connection with one to host:port. False when adbd was shown the key and it was
     * not allowed within the timeout.
     */
    public boolean connect(String host, int port)
            throws IOException, AdbPairingRequiredException, AdbAuthenticationFailedException {
        disconnect();
        mAdbConnection = AdbConnection.open(this, host, port, mTimeoutMs, mThrowOnUnauthorised);
        return mAdbConnection != null;
    }

    /** Connects to this device's own Wireless debugging, found by mDNS within timeoutMillis. */
    public boolean connectTls(Context context, long timeoutMillis)
            throws IOException, InterruptedException, AdbPairingRequiredException,
            AdbAuthenticationFailedException {
        if (mApi < 30) throw new IllegalStateException("Wireless debugging needs Android 11 or later");
        InetSocketAddress found = findTls(context, timeoutMillis);
        return connect(found.getHostString(), found.getPort());
    }

    private static InetSocketAddress findTls(Context context, long timeoutMillis)
            throws IOException, InterruptedException {
        NsdManager nsd;
        try {
            nsd = context.getSystemService(NsdManager.class);
        } catch (RuntimeException e) {
            nsd = null;
        }
        if (nsd == null) throw new IOException("Could not find any valid host address or port");
        final NsdManager manager = nsd;
        BlockingQueue<Object> found = new LinkedBlockingQueue<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                found.add(errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                manager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo r) {
                        // Only this device's own Wireless debugging is wanted.
                        if (r.getPort() > 0 && own(r.getHost())) found.add(new InetSocketAddress(r.getHost(), r.getPort()));
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        try {
            manager.discoverServices(TLS_SERVICE, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException e) {
            throw new IOException("Could not find any valid host address or port", e);
        }
        try {
            Object r = found.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (r == null) throw new IOException("Timed out while trying to find a valid host address and port");
            if (r instanceof InetSocketAddress) return (InetSocketAddress) r;
            throw new IOException("Could not find any valid host address or port");
        } finally {
            try {
                manager.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static boolean own(InetAddress host) {
        try {
            return host != null && NetworkInterface.getByInetAddress(host) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public void disconnect() {
        AdbConnection c = mAdbConnection;
        mAdbConnection = null;
        if (c != null) c.close();
    }

    public boolean isConnected() {
        AdbConnection c = mAdbConnection;
        return c != null && c.isConnectionEstablished();
    }

    public AdbConnection getAdbConnection() {
        return mAdbConnection;
    }

    /** Opens a service such as "shell,raw:<cmd>" or "tcpip:5555". */
    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        AdbConnection c = mAdbConnection;
        if (c == null) throw new IOException("Not connected to adbd");
        return c.open(destination);
    }

    @Override
    public void close() {
        disconnect();
    }
}

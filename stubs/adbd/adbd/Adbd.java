// Stand-in for adbd, the device's adb daemon (part of the test host; compiled with the tests and
// the start). It listens on the loopback in TCP mode (AUTH: the key's signature, or the public key
// that the phone's owner then allows or not) or as Wireless debugging (STLS, then TLS that takes
// the certificates of allowed keys), pairs keys on a pairing port (SPAKE2 over a six-digit code),
// and runs the services asked for: `shell:`, `shell,raw:` and `exec:` commands go to this
// machine's /bin/sh, except `app_process … <MainClass> <args>`, whose main runs in this JVM on a
// thread (the helper and the tunnel engine are the project's own programs; System.exit there ends
// that run, not the JVM; a detached one writes where the line's `>>` sends it); `tcpip:<port>` also
// listens in TCP mode on that port.
package adbd;

import static io.github.muntashirakon.adb.AdbProtocol.*;

import io.github.muntashirakon.adb.AdbProtocol;
import io.github.muntashirakon.adb.AndroidPubkey;
import io.github.muntashirakon.adb.PairingAuthCtx;
import io.github.muntashirakon.adb.PairingConnectionCtx;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

public final class Adbd implements Closeable {
    private static final byte[] EMPTY = new byte[0];
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final char[] STORE_PASSWORD = "adbd".toCharArray();
    /** `[exec] app_process [-opts] <dir> <MainClass> [args]`; a redirection ends the args. */
    private static final Pattern APP_PROCESS = Pattern.compile(
            "(?:exec\\s+)?app_process\\s+(?:-\\S+\\s+)*\\S+\\s+([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)+)"
                    + "((?:\\s+(?![0-9]*[<>])[^\\s;&|<>()\"'`]+)*)");
    /** A redirection that appends to a file. */
    private static final Pattern APPEND = Pattern.compile(">>\\s*([^\\s;&|()<>\"]+)");
    private static final InheritableThreadLocal<OutputStream> OUT = new InheritableThreadLocal<>();
    private static final InheritableThreadLocal<InputStream> IN = new InheritableThreadLocal<>();

    private final InetAddress mLoopback = InetAddress.getLoopbackAddress();
    /** Allowed keys, as base64 of adb's key format. */
    private final Set<String> mKeys = ConcurrentHashMap.newKeySet();
    private final List<Closeable> mOpen = new CopyOnWriteArrayList<>();
    private final KeyPair mOwnKey;
    private final X509Certificate mOwnCert;
    private final int mPort;
    /** The owner's answer to "Allow USB debugging?" for a key adbd does not know. */
    private volatile boolean mApprove;

    /** Listens on the loopback, as Wireless debugging when tls, else in TCP mode. */
    public Adbd(boolean tls) throws Exception {
        // A phone's shell always has its scratch directory, where a launch leaves the helper's token.
        new File("/data/local/tmp").mkdirs();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        mOwnKey = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=adbd");
        long now = System.currentTimeMillis();
        mOwnCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L),
                name, mOwnKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(mOwnKey.getPrivate())));
        mPort = listen(0, tls);
    }

    public int port() {
        return mPort;
    }

    public void allow(PublicKey key) {
        mKeys.add(Base64.getEncoder().encodeToString(AndroidPubkey.encode((RSAPublicKey) key)));
    }

    public void approve(boolean yes) {
        mApprove = yes;
    }

    /** Opens Wireless debugging's pairing port for this code; returns the port. */
    public int pairing(String code) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, mLoopback);
        mOpen.add(server);
        daemon("adbd pairing", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    mOpen.add(s);
                    daemon("adbd pair", () -> pair(s, code.getBytes(StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    private void pair(Socket s, byte[] code) {
        try (s) {
            JcaTlsCrypto crypto = new JcaTlsCryptoProvider().setProvider(new BouncyCastleProvider()).create(new SecureRandom());
            byte[][] exported = new byte[1][];
            TlsServerProtocol tls = new TlsServerProtocol(s.getInputStream(), s.getOutputStream());
            tls.accept(new DefaultTlsServer(crypto) {
                @Override
                protected ProtocolVersion[] getSupportedVersions() {
                    return ProtocolVersion.TLSv13.only();
                }

                @Override
                public TlsCredentials getCredentials() throws IOException {
                    return PairingConnectionCtx.signer(context, crypto, mOwnKey.getPrivate(), TlsUtils.EMPTY_BYTES, mOwnCert);
                }

                @Override
                public CertificateRequest getCertificateRequest() throws IOException {
                    Vector<SignatureAndHashAlgorithm> algorithms = new Vector<>();
                    algorithms.add(SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                    return new CertificateRequest(TlsUtils.EMPTY_BYTES, algorithms, null, null);
                }

                @Override
                public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) {
                    // Any key may pair; the code decides.
                }

                @Override
                public void notifyHandshakeComplete() throws IOException {
                    super.notifyHandshakeComplete();
                    exported[0] = context.exportKeyingMaterial(PairingConnectionCtx.EXPORTED_KEY_LABEL, null,
                            PairingConnectionCtx.EXPORTED_KEY_SIZE);
                }
            });
            byte[] password = ByteBuffer.allocate(code.length + exported[0].length).put(code).put(exported[0]).array();
            PairingAuthCtx auth = new PairingAuthCtx(false, password);
            DataInputStream in = new DataInputStream(tls.getInputStream());
            DataOutputStream out = new DataOutputStream(tls.getOutputStream());
            byte[] theirMsg = PairingConnectionCtx.readPacket(in, PairingConnectionCtx.SPAKE2_MSG);
            PairingConnectionCtx.writePacket(out, PairingConnectionCtx.SPAKE2_MSG, auth.getMsg());
            if (!auth.initCipher(theirMsg)) return;
            byte[] info = auth.decrypt(PairingConnectionCtx.readPacket(in, PairingConnectionCtx.PEER_INFO));
            // Another code: adbd ends the pairing without its own peer info.
            if (info == null || info[0] != PairingConnectionCtx.ADB_RSA_PUB_KEY) return;
            String text = new String(info, 1, info.length - 1, StandardCharsets.UTF_8);
            mKeys.add(text.substring(0, text.indexOf('\u0000')).split(" ")[0]);
            byte[] ours = new byte[PairingConnectionCtx.MAX_PEER_INFO_SIZE];
            ours[0] = PairingConnectionCtx.ADB_DEVICE_GUID;
            byte[] guid = "adb-standin".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(guid, 0, ours, 1, guid.length);
            PairingConnectionCtx.writePacket(out, PairingConnectionCtx.PEER_INFO, auth.encrypt(ours));
        } catch (Exception ignored) {
            // A failed pairing just ends the connection, as adbd does.
        }
    }

    private int listen(int port, boolean tls) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, mLoopback);
        mOpen.add(server);
        daemon("adbd " + (tls ? "tls" : "tcp"), () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    mOpen.add(s);
                    daemon("adbd connection", () -> serve(s, tls));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    private void serve(Socket socket, boolean tls) {
        Map<Integer, Service> services = new ConcurrentHashMap<>();
        Socket transport = socket;
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Message m = AdbProtocol.read(in);
            if (m == null || m.command != A_CNXN) return;
            if (tls) {
                AdbProtocol.write(out, A_STLS, A_STLS_VERSION, 0, EMPTY);
                m = AdbProtocol.read(in);
                if (m == null || m.command != A_STLS) return;
                SSLContext ctx = SSLContext.getInstance("TLSv1.3");
                ctx.init(ownKeys(), new TrustManager[]{trust()}, null);
                SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                transport = s;
                s.setUseClientMode(false);
                s.setNeedClientAuth(true);
                s.startHandshake();
                in = s.getInputStream();
                out = s.getOutputStream();
            } else if (!authorised(in, out)) {
                return;
            }
            AdbProtocol.write(out, A_CNXN, A_VERSION, MAX_PAYLOAD,
                    "device::ro.product.name=adbd-standin;features=cmd\u0000".getBytes(StandardCharsets.UTF_8));
            int nextId = 1;
            while ((m = AdbProtocol.read(in)) != null) {
                Service sv = services.get(m.arg1);
                switch (m.command) {
                    case A_OPEN:
                        String dest = new String(m.payload, StandardCharsets.UTF_8).replace("\u0000", "");
                        int id = nextId++;
                        sv = open(dest, id, m.arg0, out);
                        if (sv == null) {
                            AdbProtocol.write(out, A_CLSE, 0, m.arg0, EMPTY);
                        } else {
                            services.put(id, sv);
                            AdbProtocol.write(out, A_OKAY, id, m.arg0, EMPTY);
                            daemon("adbd " + dest, sv::pump);
                        }
                        break;
                    case A_OKAY:
                        if (sv != null) sv.acked.release();
                        break;
                    case A_WRTE:
                        if (sv == null) break;
                        try {
                            sv.input.write(m.payload);
                            sv.input.flush();
                        } catch (IOException ignored) {
                            // The command no longer reads its input.
                        }
                        AdbProtocol.write(out, A_OKAY, m.arg1, m.arg0, EMPTY);
                        break;
                    case A_CLSE:
                        if (sv != null) services.remove(m.arg1).stop();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
            // The connection ends; its services stop below.
        } finally {
            for (Service sv : services.values()) sv.stop();
            closeQuietly(transport);
            closeQuietly(socket);
        }
    }

    /** TCP mode's AUTH: a signature by an allowed key, or a new key that the owner allows. */
    private boolean authorised(InputStream in, OutputStream out) throws Exception {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        AdbProtocol.write(out, A_AUTH, AUTH_TOKEN, 0, token);
        Message m;
        while ((m = AdbProtocol.read(in)) != null) {
            if (m.command != A_AUTH) continue;
            if (m.arg0 == AUTH_SIGNATURE) {
                for (String key : mKeys) if (verifies(key, token, m.payload)) return true;
                new SecureRandom().nextBytes(token);
                AdbProtocol.write(out, A_AUTH, AUTH_TOKEN, 0, token);
            } else if (m.arg0 == AUTH_RSAPUBLICKEY) {
                String key = new String(m.payload, StandardCharsets.UTF_8).replace("\u0000", "").split(" ")[0];
                // The owner's "Deny" ends the connection.
                if (!mApprove && !mKeys.contains(key)) return false;
                mKeys.add(key);
                return true;
            }
        }
        return false;
    }

    private static boolean verifies(String key, byte[] token, byte[] signature) {
        try {
            // adb's key format: word count, n0inv, n (little-endian words), rr, exponent.
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            byte[] n = new byte[words * 4];
            for (int i = 0; i < n.length; i++) n[n.length - 1 - i] = b.get();
            b.position(b.position() + words * 4);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(b.getInt() & 0xffffffffL));
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
            s.update(SHA1_DIGEST_INFO);
            s.update(token);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private javax.net.ssl.KeyManager[] ownKeys() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("adbd", mOwnKey.getPrivate(), STORE_PASSWORD, new Certificate[]{mOwnCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        return kmf.getKeyManagers();
    }

    /** Wireless debugging takes the certificates of allowed keys only. */
    private X509TrustManager trust() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                String key = Base64.getEncoder().encodeToString(AndroidPubkey.encode((RSAPublicKey) chain[0].getPublicKey()));
                if (!mKeys.contains(key)) throw new CertificateException("key not paired");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private Service open(String dest, int id, int peer, OutputStream out) throws IOException {
        if (dest.startsWith("tcpip:")) {
            int port = Integer.parseInt(dest.substring(6).trim());
            try {
                listen(port, false);
            } catch (IOException ignored) {
                // Something else holds the port: adbd would not answer there either.
            }
            byte[] reply = ("restarting in TCP mode port: " + port + "\n").getBytes(StandardCharsets.UTF_8);
            return new Service(id, peer, out, new ByteArrayInputStream(reply), OutputStream.nullOutputStream(), () -> {
            });
        }
        int colon = dest.indexOf(':');
        String service = colon < 0 ? dest : dest.substring(0, colon);
        if (colon < 0 || !(service.equals("exec") || service.equals("shell") || service.startsWith("shell,"))) return null;
        String cmd = dest.substring(colon + 1);
        Matcher app = APP_PROCESS.matcher(cmd);
        if (!app.find()) return shell(cmd, id, peer, out, null);
        String main = app.group(1);
        String[] args = app.group(2).trim().isEmpty() ? new String[0] : app.group(2).trim().split("\\s+");
        String rest = cmd.substring(0, app.start()) + "true" + cmd.substring(app.end());
        // Within a longer command line (detached, say), the shell runs the rest and the class
        // starts on its own once that is done.
        if (rest.matches("(?s).*[;&|()\\n\"].*")) {
            // Its output goes where the line sends it (a launch's `>>log 2>&1`), else to this JVM's.
            Matcher log = APPEND.matcher(rest);
            String to = log.find() ? log.group(1) : null;
            return shell(rest, id, peer, out, () -> launch(main, args, to == null ? null : append(to), null));
        }
        // The whole command: the class's output is the stream's, the stream's input its stdin.
        PipedInputStream output = new PipedInputStream(64 * 1024);
        PipedOutputStream outputEnd = new PipedOutputStream(output);
        PipedInputStream stdin = new PipedInputStream(64 * 1024);
        PipedOutputStream input = new PipedOutputStream(stdin);
        Thread t = launch(main, args, outputEnd, stdin);
        return new Service(id, peer, out, output, input, t::interrupt);
    }

    private Service shell(String cmd, int id, int peer, OutputStream out, Runnable then) throws IOException {
        Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
        if (then != null) p.onExit().thenRun(then);
        return new Service(id, peer, out, p.getInputStream(), p.getOutputStream(), () -> {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        });
    }

    /** [path] opened for appending; null when it cannot be. */
    private static OutputStream append(String path) {
        try {
            return new FileOutputStream(path, true);
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs main on a thread, its System.out/err going to out (when set) and System.in reading in. */
    private static Thread launch(String main, String[] args, OutputStream out, InputStream in) {
        route();
        return daemon("app_process " + main, () -> {
            OUT.set(out);
            // Started on its own, it reads nothing, as with </dev/null.
            IN.set(in != null ? in : InputStream.nullInputStream());
            try {
                Class.forName(main, true, Adbd.class.getClassLoader())
                        .getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                // System.exit ends the process that app_process would be, not this JVM.
                if (!(e.getCause() instanceof Exit)) e.getCause().printStackTrace();
            } catch (ReflectiveOperationException e) {
                System.err.println("app_process: " + e);
            } finally {
                if (out != null) {
                    System.out.flush();
                    closeQuietly(out);
                }
            }
        });
    }

    /** What System.exit throws in a class that launch() runs: its process ends, the JVM goes on. */
    private static final class Exit extends SecurityException {
        Exit(String what) {
            super(what);
        }
    }

    /**
     * Sends System.out/err and reads System.in per thread tree, where launch() set them, and turns
     * System.exit in such a tree into Exit.
     */
    @SuppressWarnings("removal")
    private static synchronized void route() {
        if (System.out instanceof Routed) return;
        // Made before the manager is set, so the common pool keeps ordinary threads.
        java.util.concurrent.ForkJoinPool.commonPool();
        // One set by this class under another class loader (a test sandbox) still asks its own.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
                if (IN.get() != null && perm.getName().startsWith("exitVM")) {
                    throw new Exit(perm.getName());
                }
                if (before != null) before.checkPermission(perm);
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
                checkPermission(perm);
            }
        });
        System.setOut(new Routed(System.out));
        System.setErr(new Routed(System.err));
        InputStream stdin = System.in;
        System.setIn(new InputStream() {
            @Override
            public int read() throws IOException {
                InputStream in = IN.get();
                return (in != null ? in : stdin).read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                InputStream in = IN.get();
                return (in != null ? in : stdin).read(b, off, len);
            }
        });
    }

    private static final class Routed extends PrintStream {
        private final PrintStream mOriginal;

        Routed(PrintStream original) {
            super(original, true);
            mOriginal = original;
        }

        @Override
        public void write(int b) {
            OutputStream out = OUT.get();
            if (out == null) {
                mOriginal.write(b);
                return;
            }
            try {
                out.write(b);
            } catch (IOException ignored) {
                // The stream is gone; the output is dropped.
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            OutputStream out = OUT.get();
            if (out == null) {
                mOriginal.write(b, off, len);
                return;
            }
            try {
                out.write(b, off, len);
            } catch (IOException ignored) {
                // The stream is gone; the output is dropped.
            }
        }

        @Override
        public void flush() {
            OutputStream out = OUT.get();
            try {
                if (out != null) out.flush();
            } catch (IOException ignored) {
                // The stream is gone.
            }
            mOriginal.flush();
        }
    }

    /** One opened service: its output goes out in WRTEs, each after the client's OKAY of the last. */
    private static final class Service {
        final int id;
        final int peer;
        final OutputStream socket;
        final InputStream output;
        final OutputStream input;
        final Runnable stopper;
        final Semaphore acked = new Semaphore(0);
        volatile boolean stopped;

        Service(int id, int peer, OutputStream socket, InputStream output, OutputStream input, Runnable stopper) {
            this.id = id;
            this.peer = peer;
            this.socket = socket;
            this.output = output;
            this.input = input;
            this.stopper = stopper;
        }

        void pump() {
            byte[] buf = new byte[64 * 1024];
            try {
                int n;
                while (!stopped && (n = output.read(buf)) > 0) {
                    AdbProtocol.write(socket, A_WRTE, id, peer, Arrays.copyOf(buf, n));
                    if (!acked.tryAcquire(60, TimeUnit.SECONDS)) break;
                }
                if (!stopped) AdbProtocol.write(socket, A_CLSE, id, peer, EMPTY);
            } catch (IOException | InterruptedException ignored) {
                // The connection is gone.
            }
        }

        void stop() {
            stopped = true;
            acked.release();
            stopper.run();
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Override
    public void close() {
        for (Closeable c : mOpen) closeQuietly(c);
        mOpen.clear();
    }
}

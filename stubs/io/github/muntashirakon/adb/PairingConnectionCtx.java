// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: pairing
// with Wireless debugging ("Pair device with pairing code"). TLS 1.3 to the pairing port with the
// client certificate, then SPAKE2 over the six-digit code and the TLS exported keying material
// (PairingAuthCtx), then each side's peer info sealed with the key they agreed on: this key's adb
// public key goes to adbd, which from then on takes its certificate over TLS. JSSE exports no keying
// material, so the TLS runs on Bouncy Castle's TLS protocol (bctls).
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

public class PairingConnectionCtx implements Closeable {
    public static final String EXPORTED_KEY_LABEL = "adb-label\u0000";
    public static final int EXPORTED_KEY_SIZE = 64;
    public static final int HEADER_VERSION = 1;
    public static final int SPAKE2_MSG = 0;
    public static final int PEER_INFO = 1;
    public static final int MAX_PEER_INFO_SIZE = 8192;
    public static final int ADB_RSA_PUB_KEY = 0;
    public static final int ADB_DEVICE_GUID = 1;

    private final String mHost;
    private final int mPort;
    private final byte[] mPswd;
    private final PrivateKey mPrivateKey;
    private final Certificate mCertificate;
    private final String mDeviceName;
    private SSLContext mSslContext;
    private volatile Socket mSocket;

    public PairingConnectionCtx(String host, int port, byte[] pswd, PrivateKey privateKey,
                                Certificate certificate, String deviceName) {
        mHost = host;
        mPort = port;
        mPswd = pswd.clone();
        mPrivateKey = privateKey;
        mCertificate = certificate;
        mDeviceName = deviceName;
        try {
            mSslContext = SSLContext.getInstance("TLSv1.3");
            mSslContext.init(keyManagers(privateKey, certificate), anyPeer(), null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS 1.3 for pairing", e);
        }
    }

    /** Pairs, or throws; a wrong code fails with "Could not exchange peer info.". */
    public void start() throws IOException {
        Socket plain = new Socket();
        mSocket = plain;
        plain.connect(new InetSocketAddress(mHost, mPort));
        // Handed through the context's factory so that whoever holds the context follows the
        // sockets (PairLink sets their timeouts and can close them); the TLS itself is BC's below.
        mSslContext.getSocketFactory().createSocket(plain, mHost, mPort, true);
        JcaTlsCrypto crypto = new JcaTlsCryptoProvider().setProvider(new BouncyCastleProvider()).create(new SecureRandom());
        byte[][] exported = new byte[1][];
        TlsClientProtocol tls = new TlsClientProtocol(plain.getInputStream(), plain.getOutputStream());
        tls.connect(new DefaultTlsClient(crypto) {
            @Override
            protected ProtocolVersion[] getSupportedVersions() {
                return ProtocolVersion.TLSv13.only();
            }

            @Override
            public TlsAuthentication getAuthentication() {
                return new TlsAuthentication() {
                    @Override
                    public void notifyServerCertificate(TlsServerCertificate serverCertificate) {
                        // adbd's certificate is self-signed; the code is what proves it is adbd.
                    }

                    @Override
                    public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                        return signer(context, crypto, mPrivateKey, request.getCertificateRequestContext(), mCertificate);
                    }
                };
            }

            @Override
            public void notifyHandshakeComplete() throws IOException {
                super.notifyHandshakeComplete();
                // Only available until the handshake is over.
                exported[0] = context.exportKeyingMaterial(EXPORTED_KEY_LABEL, null, EXPORTED_KEY_SIZE);
            }
        });
        DataInputStream in = new DataInputStream(tls.getInputStream());
        DataOutputStream out = new DataOutputStream(tls.getOutputStream());
        PairingAuthCtx auth = new PairingAuthCtx(true, concat(mPswd, exported[0]));
        writePacket(out, SPAKE2_MSG, auth.getMsg());
        if (!auth.initCipher(readPacket(in, SPAKE2_MSG))) throw new IOException("Bad SPAKE2 message from adbd");
        doExchangePeerInfo(auth, in, out);
    }

    /** The key and certificate (TLS 1.3's form, with the request's context) that sign for this side. */
    public static TlsCredentialedSigner signer(TlsContext context, JcaTlsCrypto crypto, PrivateKey key,
                                               byte[] requestContext, Certificate certificate) throws IOException {
        try {
            org.bouncycastle.tls.Certificate chain = new org.bouncycastle.tls.Certificate(requestContext,
                    new CertificateEntry[]{new CertificateEntry(crypto.createCertificate(certificate.getEncoded()), null)});
            return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, key, chain,
                    SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unusable certificate", e);
        }
    }

    private void doExchangePeerInfo(PairingAuthCtx auth, DataInputStream in, DataOutputStream out) throws IOException {
        try {
            byte[] info = new byte[MAX_PEER_INFO_SIZE];
            info[0] = ADB_RSA_PUB_KEY;
            byte[] key = AndroidPubkey.encodeWithName((RSAPublicKey) mCertificate.getPublicKey(), mDeviceName);
            System.arraycopy(key, 0, info, 1, Math.min(key.length, info.length - 1));
            writePacket(out, PEER_INFO, auth.encrypt(info));
            byte[] theirs = auth.decrypt(readPacket(in, PEER_INFO));
            if (theirs == null || theirs.length != MAX_PEER_INFO_SIZE || theirs[0] != ADB_DEVICE_GUID) {
                throw new IOException("adbd's peer info does not open with this code");
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IOException("Could not exchange peer info.", e);
        }
    }

    /** Header: version, type, payload size (big-endian). */
    public static void writePacket(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(HEADER_VERSION);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public static byte[] readPacket(DataInputStream in, int type) throws IOException {
        int version = in.readUnsignedByte();
        int got = in.readUnsignedByte();
        int size = in.readInt();
        if (version != HEADER_VERSION || got != type || size <= 0 || size > 2 * MAX_PEER_INFO_SIZE) {
            throw new IOException("Bad pairing packet (version " + version + ", type " + got + ", size " + size + ")");
        }
        byte[] payload = new byte[size];
        in.readFully(payload);
        return payload;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    @Override
    public void close() {
        Socket s = mSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** This key and certificate, whatever key type or issuers the peer asks for. */
    static KeyManager[] keyManagers(PrivateKey key, Certificate certificate) {
        String alias = "adb";
        return new KeyManager[]{new X509ExtendedKeyManager() {
            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return alias;
            }

            @Override
            public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
                return alias;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return alias;
            }

            @Override
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                return alias;
            }

            @Override
            public X509Certificate[] getCertificateChain(String a) {
                return new X509Certificate[]{(X509Certificate) certificate};
            }

            @Override
            public PrivateKey getPrivateKey(String a) {
                return key;
            }
        }};
    }

    /** adbd's certificates are self-signed: the peer is trusted through the key, not a chain. */
    static TrustManager[] anyPeer() {
        return new TrustManager[]{new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }
}

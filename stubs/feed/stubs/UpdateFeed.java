package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;
import jdk.security.jarsigner.JarSigner;
import org.json.JSONObject;

/**
 * Stands in for the app's release feed at s3.ir-thr-at1.arvanstorage.ir (RelioFeed.HOST), which
 * can't be had. It serves what Updater reads: GET /relio/public/android/standard-v1.json, the
 * signed manifest of the release (the eleven keys that RelioFeed.verifyDocument takes, signed with
 * SHA256withRSA over RelioFeed.frame's lines), and GET /relio/public/android/Relio.apk, the APK.
 * Both are made at start for the version given and signed with the key given, which a test also
 * gives the app as its signing certificate: the APK is one of this package with that version
 * (its manifest packed by the build's aapt) and a JAR signature. The manifest carries the APK's
 * size and SHA-256 as made; {@link #apk} is what is served, so a test may change it.
 */
public final class UpdateFeed extends HttpsStandIn {
    public static final String HOST = "s3.ir-thr-at1.arvanstorage.ir";
    public static final String PACKAGE = "com.ralvotec.relio";
    private static final String BASE = "https://" + HOST + "/relio/public/android/";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /** The APK served. */
    public volatile byte[] apk;
    /** The manifest served. */
    public final JSONObject manifest;

    public UpdateFeed(PrivateKey key, X509Certificate cert, long version, String name) throws Exception {
        super(HOST);
        apk = build(key, cert, version, name);
        String signer = hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        String frame = String.join("\n", "RELIO-ANDROID-UPDATE-V1", "standard", PACKAGE, Long.toString(version),
            name, "30", Long.toString(apk.length), digest, signer, BASE + "Relio.apk");
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(frame.getBytes(StandardCharsets.US_ASCII));
        manifest = new JSONObject()
            .put("v", 1).put("channel", "standard").put("package", PACKAGE).put("url", BASE + "Relio.apk")
            .put("signer", signer).put("minSdk", 30).put("version", version).put("size", apk.length)
            .put("name", name).put("digest", digest)
            .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign()));
        serve("/relio/public/android/standard-v1.json",
            ex -> get(ex, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8)));
        serve("/relio/public/android/Relio.apk", ex -> get(ex, "application/vnd.android.package-archive", apk));
    }

    private static void get(HttpExchange ex, String type, byte[] body) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) send(ex, 200, type, body);
        else send(ex, 405, null, null);
    }

    private static byte[] build(PrivateKey key, X509Certificate cert, long version, String name) throws Exception {
        File dir = Files.createTempDirectory("feed").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        File packed = new File(dir, "packed.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + PACKAGE + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + name + "\"/>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
            "-F", packed.getPath()).redirectErrorStream(true).start();
        String said = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt: " + said);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(packed)) {
            new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT")
                .build().sign(zip, out);
        }
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}

/*
 * Stand-in for AWS KMS, for local runs and tests only (not AWS, not secure).
 * HTTPS on localhost with a self-signed certificate made by keytool; answers the KMS JSON call
 * TrentService.Decrypt by decrypting the blob with a local AES-GCM key.
 *   java stubs/kms/KmsStandIn.java serve [port]   default port 4599; writes regions.xml for the AWS SDK
 *   java stubs/kms/KmsStandIn.java encrypt TEXT   prints the base64 to put after {cipher}
 * Key, keystore and regions.xml live in -Dkms.dir (default: this file's folder).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KmsStandIn {

    static final String REGION = "us-east-1";
    static final String KEY_ID = "arn:aws:kms:" + REGION + ":000000000000:key/stand-in";
    static final char[] PASS = "changeit".toCharArray();
    static final Pattern BLOB = Pattern.compile("\"CiphertextBlob\"\\s*:\\s*\"([^\"]*)\"");
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(System.getProperty("kms.dir",
                Paths.get(KmsStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().toString()));
        Files.createDirectories(dir);
        if (args.length == 2 && args[0].equals("encrypt")) {
            System.out.println(Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, args[1].getBytes(StandardCharsets.UTF_8))));
        } else if (args.length >= 1 && args[0].equals("serve")) {
            serve(args.length > 1 ? Integer.parseInt(args[1]) : 4599);
        } else {
            System.err.println("usage: java KmsStandIn.java serve [port] | encrypt TEXT");
            System.exit(2);
        }
    }

    static void serve(int port) throws Exception {
        key();
        Path store = dir.resolve("kms.p12");
        if (!Files.exists(store)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "kms", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", KmsStandIn::handle);
        server.start();
        port = server.getAddress().getPort();

        Path regions = dir.resolve("regions.xml").toAbsolutePath();
        Files.write(regions, ("<XmlResponse><Regions><Region><Name>" + REGION + "</Name><Domain>amazonaws.com</Domain>\n"
                + "<Endpoint><ServiceName>kms</ServiceName><Http>false</Http><Https>true</Https>"
                + "<Hostname>localhost:" + port + "</Hostname></Endpoint>\n"
                + "</Region></Regions></XmlResponse>\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("KMS stand-in on https://localhost:" + port + ", region " + REGION + ", regions file " + regions);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        // The request's signature and credentials are never checked, unlike AWS KMS, which rejects
        // calls that are unsigned or signed with invalid credentials.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String reply;
        // Only Decrypt is answered here; every other operation that AWS KMS offers gets
        // UnknownOperationException.
        if (!"TrentService.Decrypt".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            reply = "{\"__type\":\"UnknownOperationException\"}";
        } else {
            try {
                Matcher blob = BLOB.matcher(body);
                blob.find();
                byte[] plain = crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(blob.group(1)));
                reply = "{\"KeyId\":\"" + KEY_ID + "\",\"Plaintext\":\"" + Base64.getEncoder().encodeToString(plain) + "\"}";
                status = 200;
            } catch (Exception e) {
                reply = "{\"__type\":\"InvalidCiphertextException\",\"message\":\"" + e.getClass().getSimpleName() + "\"}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Blob layout: 12-byte IV, then AES-GCM ciphertext with its tag. */
    static byte[] crypt(int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec key = new SecretKeySpec(key(), "AES");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(in);
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        }
        cipher.init(mode, key, new GCMParameterSpec(128, in, 0, 12));
        return cipher.doFinal(in, 12, in.length - 12);
    }

    static byte[] key() throws Exception {
        Path file = dir.resolve("kms.key");
        if (!Files.exists(file)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(file, key);
        }
        return Files.readAllBytes(file);
    }
}

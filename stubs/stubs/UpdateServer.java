/*
 * Stand-in for the plug-in update server (an outside program): a small HTTPS server on loopback, with the
 * certificate for update.pushservice.example that the build makes in target/update-server.p12 (a client must trust it).
 * /update/check_update.php answers {version, url, sign} (sign: Base64 of the jar's MD5);
 * /update/plugin.jar serves the jar as an attachment. The SDK asks update.pushservice.example:8095.
 * Start: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubs.UpdateServer
 *        -Dexec.classpathScope=test -Dexec.args="VERSION JAR_FILE"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "update-server".toCharArray();
    private final HttpsServer server;
    /** holds the server's certificate as key and as trusted one: a client that uses it trusts this server */
    public final SSLContext tls;
    private final byte[] jar;
    private final int version;
    /** what check_update.php gives as the jar's sign */
    public volatile String sign;
    /** how many checks were asked */
    public final AtomicInteger checks = new AtomicInteger();

    public UpdateServer(int port, int version, byte[] jar) throws IOException, GeneralSecurityException {
        this.version = version;
        this.jar = jar;
        this.sign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(jar));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/update-server.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/update/check_update.php", this::check);
        server.createContext("/update/plugin.jar", this::download);
        server.start();
    }

    private void check(HttpExchange exchange) throws IOException {
        checks.incrementAndGet();
        String url = "https://update.pushservice.example:" + server.getAddress().getPort() + "/update/plugin.jar";
        String json = "{\"version\":" + version + ",\"url\":\"" + url + "\",\"sign\":\"" + sign + "\"}";
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=obretor_plugin_v" + version + ".jar");
        send(exchange, jar);
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(8095, Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])));
        System.out.println("update server stand-in on port 8095");
    }
}

/*
 * Tests HttpTools end to end against JDK HTTP servers started on a free local port. A shared plain
 * server echoes each request back as method, Content-Type, X-Token and body joined by |, so each
 * assertion reads exactly what HttpTools sent. On that server the /missing path answers 404 and
 * the /json path answers a small JSON object naming the method. A second test starts an HTTPS
 * server that demands a client certificate and checks sendPostWithCert against it.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elsazo.framework.common.message.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against a JDK HttpServer on 127.0.0.1 that answers with the method, content type, X-Token header
 * and body it received.
 */
class HttpToolsTest {

    private static HttpServer server;
    private static String url;

    private static void echo(HttpExchange exchange, String prefix) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Absent headers are concatenated as the text null, so a GET without Content-Type echoes
        // GET|null|null|.
        String reply = prefix + exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                + "|" + exchange.getRequestHeaders().getFirst("X-Token") + "|" + body;
        // The status is chosen from the path: /missing gives 404 and everything else 200. The
        // /json path replaces the body but still answers 200.
        int status = exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200;
        if (exchange.getRequestURI().getPath().endsWith("/json")) {
            reply = "{\"name\":\"" + exchange.getRequestMethod() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as the content length, so the reply must be encoded before
        // this call.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> echo(exchange, ""));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Public field and no-argument constructor, so the JSON answer from /json can be mapped into
     * it.
     */
    public static class Named {
        public String name;
    }

    @Test
    void requestsAnswerMessages() {
        Message<String> get = HttpTools.get(url + "/a");
        assertEquals(200, get.getCode());
        assertEquals("GET|null|null|", get.getData());
        // A plain string body is sent as form data with ISO-8859-1 as the charset, while the map
        // below is encoded with UTF-8.
        assertEquals("POST|application/x-www-form-urlencoded; charset=ISO-8859-1|null|a=1",
                HttpTools.post(url + "/a", "a=1").getData());
        // The one-character value is percent-encoded as its three UTF-8 bytes.
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|null|k=%E4%B8%AD",
                HttpTools.post(url + "/a", Collections.singletonMap("k", "中")).getData());
        // The header map reaches the server, which echoes t1 as X-Token.
        assertEquals("POST|application/json; charset=UTF-8|t1|{\"a\":1}",
                HttpTools.postJson(url + "/a", "{\"a\":1}", Collections.singletonMap("X-Token", "t1"), String.class).getData());
        assertEquals("POST", HttpTools.postJson(url + "/json", "{}", Named.class).getData().name);
        assertEquals("GET", HttpTools.get(url + "/json", Named.class).getData().name);

        Message<String> missing = HttpTools.get(url + "/missing");
        // A non-2xx answer keeps its status as the code and leaves data null.
        assertEquals(404, missing.getCode());
        assertNull(missing.getData());
        // Nothing listens on port 1 here, so the connection fails and HttpTools reports code 500
        // with a message instead of throwing.
        Message<String> refused = HttpTools.get("http://127.0.0.1:1/");
        assertEquals(500, refused.getCode());
        assertNull(refused.getData());
        assertNotNull(refused.getMsg());
    }

    @Test
    void postsWithClientCertificate(@TempDir Path dir) throws Exception {
        File store = dir.resolve("cert.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
                "-keypass", "secret", "-dname", "CN=elsazo", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // An exit code of 0 means the store was written; the steps below read it.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key and trust material, so the server accepts the client's
        // certificate, which is this same self-signed one.
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                // Requiring client authentication makes the handshake fail unless sendPostWithCert
                // presents the certificate.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", exchange -> {
            SSLSession session = ((HttpsExchange) exchange).getSSLSession();
            // The peer principal prefixes the echo, so the answer shows which certificate the
            // client sent.
            echo(exchange, session.getPeerPrincipal().getName() + "|");
        });
        https.start();
        // the client trusts the server's self-signed certificate through the default trust store
        Map<String, String> trust = Map.of("javax.net.ssl.trustStore", store.getPath(),
                "javax.net.ssl.trustStorePassword", "secret", "javax.net.ssl.trustStoreType", "PKCS12");
        trust.forEach(System::setProperty);
        try {
            String answer = HttpTools.sendPostWithCert("https://127.0.0.1:" + https.getAddress().getPort() + "/",
                    "{\"a\":1}", store.getPath(), "secret");
            assertEquals("CN=elsazo|POST|application/json; charset=UTF-8|null|{\"a\":1}", answer);
        } finally {
            // The trust properties apply to the whole process, so they are cleared and the server
            // stopped even when the assertion fails.
            trust.keySet().forEach(System::clearProperty);
            https.stop(0);
        }
    }
}

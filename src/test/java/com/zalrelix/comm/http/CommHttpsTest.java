package com.zalrelix.comm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.http.content.IHttpContentInSimple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPS requests of the comm HTTP client to a loopback server whose certificate names 127.0.0.1:
 * through the default host check and through the strict one given with the connection.
 */
public class CommHttpsTest {
    /**
     * The rule deletes the temporary key store after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;
    private SSLContext context;

    @Before
    public void startServer() throws Exception {
        File keys = new File(folder.getRoot(), "server.p12");
        char[] pass = "secret1".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keys.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        // A keytool exit code other than 0 fails the setup before any server starts.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers are built from the same store, so the self-signed certificate is its
        // own trust anchor.
        tmf.init(store);
        context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // The root context handles every path, so "/page" is answered as "secure /page".
        server.createContext("/", ex -> {
            byte[] r = ("secure " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, r.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void get(IPropertiesConnection connection) throws Exception {
        IHttpClient client = FactoryHttp.createClient(connection);
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/page"));
            get.setTimeOut(5000);
            IHttpResponseClient r = client.execute(get);
            assertEquals(200, r.getStatusCode());
            // The cast assumes the response content is an IHttpContentInSimple.
            assertEquals("secure /page", new String(((IHttpContentInSimple) r.getContentIn()).getAsBytes(), StandardCharsets.UTF_8));
        } finally {
            client.closeConnection();
        }
    }

    @Test(timeout = 30000)
    public void defaultClientGetsOverHttps() throws Exception {
        get(new PropertiesConnectionSecure("127.0.0.1", server.getAddress().getPort(), 5000, null, context));
    }

    /** The strict check compares the URL's host, not the name the address resolves back to, with the certificate. */
    @Test(timeout = 30000)
    public void strictHostCheckAcceptsTheCertificateOfTheUrlsHost() throws Exception {
        get(new PropertiesConnectionSecureHttpClient("127.0.0.1", server.getAddress().getPort(), 5000, null, context,
            new CheckSpoofingHttpsHostnameVerifier()));
    }

    /** Without a host check of its own, the connection still refuses a certificate that names another host. */
    @Test(timeout = 30000)
    public void defaultClientRefusesTheCertificateOfAnotherHost() throws Exception {
        // Any IOException counts as refusing the certificate. A failed TLS handshake raises an
        // SSLException, which is a subclass of IOException.
        try {
            get(new PropertiesConnectionSecure("localhost", server.getAddress().getPort(), 5000, null, context));
        } catch (IOException e) {
            // Returning here is the passing path.
            return;
        }
        // Reached only when the request to localhost succeeded with the certificate made for
        // 127.0.0.1.
        fail("the certificate of 127.0.0.1 was taken for localhost");
    }

    /** Properties of the HTTP client's class that carry no hostname verifier get the default host check. */
    @Test(timeout = 30000)
    public void clientWithoutVerifierGetsOverHttps() throws Exception {
        get(new PropertiesConnectionSecureHttpClient("127.0.0.1", server.getAddress().getPort(), 5000, null, context, null));
    }
}

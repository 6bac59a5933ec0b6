/*
 * Sends requests through JetJniLib.cppCreateNetworkLoader to HTTP and HTTPS servers bound to
 * loopback, and reads each outcome from the networkFinished entry recorded in ShadowJniLib.calls
 * as status and body. start launches the app and an HttpServer on an ephemeral port whose handler,
 * answer, serves every path. request allocates a fresh id, passes option bits, retry count,
 * credentials, key, parameter and one extra header, then polls the main looper until that id
 * finishes. The tests cover success paths, file saving and archive unpacking, failure codes, TLS
 * handling and the connectivity callback's reports.
 */
package jp.co.meldavex.BLUE;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.meldavex.jet.JetJniLib;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import app.net.DownloadLoader;
import helper.NetworkStateCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static jp.co.meldavex.BLUE.ShadowJniLib.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Requests the engine makes through JetJniLib.cppCreateNetworkLoader, against servers on this
 * machine, and the network state the app reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Shared by the loader and by answer, so an encrypted request and reply use the same key on
     * both sides.
     */
    private static final String KEY = "0123456789abcdef";
    /**
     * Each option is a single bit and callers OR them: POST | JSON is 16385.
     */
    private static final long POST = 1, FILE = 2, DECRYPT = 4, ENCRYPT = 8, BASE64_DECODE = 64, BASE64_ENCODE = 128,
            BASIC_AUTH = 256, UNPACK = 4096, JSON = 16384;

    private ActivityController<MainActivity> controller;
    private HttpServer server;
    private String base;
    /**
     * A fresh id per request keeps an earlier networkFinished entry from matching a later request.
     */
    private int nextId = 1;
    /**
     * Stays 0 except in the cut-connection case, which needs one more attempt.
     */
    private int retries = 0;

    @Before
    public void start() throws IOException {
        controller = App.launch();
        // Port 0 lets the system pick a free port; base reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        controller.pause().stop().destroy();
    }

    /** /echo tells what arrived, /aes answers encrypted, /pack.zip and /evil.zip send archives, /text?x sends x. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        try {
            if (path.equals("/echo")) {
                // The reply spells out method, query, body and three headers, with absent ones as
                // null: GET with query a=1&b=2 and an empty body gives "GET a=1&b=2  auth=null
                // type=null x=header", the double space being the empty body.
                reply = (exchange.getRequestMethod() + " " + query + " " + new String(body) + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                        + " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + " x=" + exchange.getRequestHeaders().getFirst("X-Req")).getBytes();
            } else if (path.equals("/aes")) {
                // The body is base64 of AES ciphertext; it is decrypted, prefixed with "got ",
                // then encrypted and base64-encoded back.
                String plain = new String(DownloadLoader.decryptAes(Base64.getDecoder().decode(body), KEY));
                reply = Base64.getEncoder().encode(DownloadLoader.encryptAes(("got " + plain).getBytes(), KEY));
            } else if (path.endsWith(".zip")) {
                // /pack.zip nests its entry under sub/, and any other .zip path gets an entry
                // named ../evil.txt that points outside the target directory.
                reply = zip(path.equals("/pack.zip") ? "sub/a.txt" : "../evil.txt");
            } else if (path.equals("/text")) {
                reply = query.getBytes();
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            // Wrapped because the handler signature allows only IOException.
            throw new IOException(e);
        }
        // Lets the tests see response headers in ShadowJetJniLib.lastHeaders.
        exchange.getResponseHeaders().add("X-Reply", "yes");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entry order is pack.z, the given entry, then skip.c; the unpack test expects INDEX
            // from pack.z in the result rather than on disk, and skip.c not listed.
            for (String[] file : new String[][]{{"pack.z", "INDEX"}, {entry, "A"}, {"skip.c", "C"}}) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** Runs one request as the engine asks for it and returns "status body" from networkFinished. */
    private String request(long option, String url, String path, String param) throws InterruptedException {
        int id = nextId++;
        // The header name X-Req and its value header go in parallel arrays; the echo shows it
        // arriving as x=header.
        JetJniLib.cppCreateNetworkLoader(id, (int) option, retries, 5, url.getBytes(), path.getBytes(), "user".getBytes(),
                "secret".getBytes(), KEY.getBytes(), param.getBytes(), new byte[0], new byte[0],
                new Object[]{"X-Req".getBytes()}, new Object[]{"header".getBytes()});
        String prefix = "networkFinished " + id + " ";
        // Up to 2000 rounds with 5 ms sleeps; idling the main looper each round lets work posted
        // there run, and the scan holds the calls lock while it reads the list.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no networkFinished for " + url);
    }

    private File filesDir() {
        return controller.get().getFilesDir();
    }

    @Test
    public void requestsEndInNetworkFinished() throws Exception {
        assertEquals("200 GET a=1&b=2  auth=null type=null x=header", request(0, base + "/echo", "", "a=1&b=2"));
        assertTrue(ShadowJetJniLib.lastHeaders.toLowerCase().contains("x-reply: yes"));
        // With POST the parameter becomes the body, the query is null, and JSON sets the
        // Content-Type.
        assertEquals("200 POST null {\"a\":1} auth=null type=application/json x=header", request(POST | JSON, base + "/echo", "", "{\"a\":1}"));
        // BASIC_AUTH builds the Authorization header from the user and password arguments.
        assertEquals("200 GET null  auth=basic dXNlcjpzZWNyZXQ= type=null x=header", request(BASIC_AUTH, base + "/echo", "", ""));
        // The parameter is encrypted and base64-encoded on the way out, and the reply is
        // base64-decoded and decrypted on the way back.
        assertEquals("200 got hello", request(POST | ENCRYPT | BASE64_ENCODE | BASE64_DECODE | DECRYPT, base + "/aes", "", "hello"));
        // A 404 with no body gives the status and an empty body after the space.
        assertEquals("404 ", request(0, base + "/missing", "", ""));

        File saved = new File(filesDir(), "dl/saved.txt");
        // FILE writes the response body to the given path and returns an empty body.
        assertEquals("200 ", request(FILE, base + "/text", saved.getPath(), "saved"));
        assertEquals("saved", new String(Files.readAllBytes(saved.toPath())));

        File dir = new File(filesDir(), "pack");
        // The result holds pack.z's INDEX and the extracted file's path, separated by NUL
        // characters.
        String unpacked = "200 5\0INDEX" + dir.getPath() + "/sub/a.txt\0";
        assertEquals(unpacked, request(FILE | UNPACK, base + "/pack.zip", dir.getPath() + "/pack.zip", ""));
        assertEquals("A", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath())));
        assertFalse(new File(dir, "pack.z").exists());

        // An archive cut off by a reset is fetched again whole, though the server honours Range.
        byte[] archive = zip("sub/a.txt");
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Executors.newSingleThreadExecutor().submit(() -> {
            try (ServerSocket server = cut) {
                for (int attempt = 0; attempt < 2; attempt++) {
                    Socket socket = server.accept();
                    int from = new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().takeWhile(line -> !line.isEmpty())
                            .anyMatch(line -> line.startsWith("Range")) ? archive.length / 2 : 0;
                    socket.getOutputStream().write(((from > 0 ? "HTTP/1.1 206 Partial" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + (archive.length - from) + "\r\n\r\n").getBytes());
                    // The first attempt sends a 200 header for the whole archive but only half its
                    // bytes; a later request carrying Range gets a 206 with the rest, and one
                    // without gets the whole archive with 200.
                    socket.getOutputStream().write(archive, from, attempt == 0 ? archive.length / 2 : archive.length - from);
                    Thread.sleep(500);
                    // SO_LINGER on with timeout 0 makes the first close send a reset instead of a
                    // normal end; the second close is ordinary.
                    socket.setSoLinger(attempt == 0, 0);
                    socket.close();
                }
            }
            return null;
        });
        retries = 1;
        assertEquals(unpacked, request(FILE | UNPACK, "http://127.0.0.1:" + cut.getLocalPort() + "/pack.zip", dir.getPath() + "/pack.zip", ""));
    }

    @Test
    public void failuresEndInTheirOwnCodes() throws Exception {
        // An entry whose name climbs out of the target directory ends with 920.
        assertEquals("920 ", request(FILE | UNPACK, base + "/evil.zip", new File(filesDir(), "pack/pack.zip").getPath(), ""));
        int closedPort;
        // The port is bound and then closed, so a connect to it is refused, giving 950.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("950 ", request(0, "http://127.0.0.1:" + closedPort + "/", "", ""));
        // Five characters are not a valid base64 length, giving 960.
        assertEquals("960 ", request(BASE64_DECODE, base + "/text", "", "abcde"));
        // A relative path with no parent directory gives 970.
        assertEquals("970 ", request(FILE, base + "/text", "no-parent", "x"));
        // Decrypting plain text gives 980.
        assertEquals("980 ", request(DECRYPT, base + "/text", "", "abc"));
    }

    @Test
    public void httpsGoesThroughTheTlsWrapper() throws Exception {
        File store = new File(filesDir(), "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "local", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key material and as the trust store for this context.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::answer);
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/text";
        // The default factory is JVM-wide, so it is restored in the finally block.
        SSLSocketFactory original = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // The JVM's own trust store does not know this server.
            assertEquals("940 ", request(0, url, "", "x"));
            // Trusted, but offering only TLSv1, which the JVM refuses: TlsSocketWrapper enables TLSv1.2 and newer.
            HttpsURLConnection.setDefaultSSLSocketFactory(new OldTlsSocketFactory(context.getSocketFactory()));
            // The body is the query echoed by /text.
            assertEquals("200 secure", request(0, url, "", "secure"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(original);
            https.stop(0);
        }
    }

    /** Makes sockets that offer TLSv1 alone. */
    private static final class OldTlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory factory;

        OldTlsSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        private static Socket old(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1"});
            return socket;
        }

        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return old(factory.createSocket(s, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return old(factory.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return old(factory.createSocket(host, port, local, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return old(factory.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return old(factory.createSocket(host, port, local, localPort)); }
        @Override public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }
    }

    @Test
    public void theNetworkCallbackReportsTheDefaultNetwork() {
        ConnectivityManager connectivity = controller.get().getSystemService(ConnectivityManager.class);
        NetworkStateCallback callback = null;
        // Picks the registered NetworkStateCallback; if several are registered, the last one wins.
        for (ConnectivityManager.NetworkCallback registered : shadowOf(connectivity).getNetworkCallbacks()) {
            if (registered instanceof NetworkStateCallback) {
                callback = (NetworkStateCallback) registered;
            }
        }
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        // An IPv6 link-local address is listed before the IPv4 one.
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        shadowOf(connectivity).setLinkProperties(network, link);

        calls.clear();
        callback.onAvailable(network);
        callback.onLost(network);
        // Availability reports connected, line type 1 for Wi-Fi and the IPv4 address although IPv6
        // came first; loss reports disconnected.
        assertEquals(java.util.Arrays.asList("nativeSetConnectionState true", "nativeSetConnectingLineType 1",
                "nativeSetLocalIPAddress 192.168.1.20", "nativeSetConnectionState false"), calls);
    }
}

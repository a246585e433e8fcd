/*
 * Stand-in for every remote host the app calls: Consul and its token file, PAPI, the content
 * store, the LRS, preferences, e-commerce, the sign-in service, Vimeo, postcodes, the RSS feed and
 * the forum, chatbot and learner-portal pages. One HTTPS server on 127.0.0.1:443 routes each
 * request by its Host header to the handler family named for that host in ../hosts, and every
 * answer is computed from data/ and from what the app sent (state is kept in memory).
 * For tests and local runs only.
 */
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Answers the requests for one family of hosts. */
    interface Handler { void handle(Req r) throws Exception; }

    /** Handler per family name, as written after '#' in the hosts file. */
    static final Map<String, Handler> FAMILIES = new HashMap<>();
    /** Host name to family name, read from the hosts file. */
    static final Map<String, String> HOSTS = new LinkedHashMap<>();
    static Path data;
    static Store store;
    private static HttpsServer server;

    private StubServer() { }

    /** Starts the server once; returns when it is listening. Later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        HOSTS.clear();
        for (String line : Files.readAllLines(data.resolveSibling("hosts"))) {
            String[] p = line.split("#", 2);
            String[] names = p[0].trim().split("\\s+");
            for (int i = 1; i < names.length; i++) HOSTS.put(names[i].toLowerCase(), p.length > 1 ? p[1].trim() : "");
        }
        store = new Store(data);
        Consul.install();
        Papi.install();
        Content.install();
        Lrs.install();
        Others.install();
        Web.install();

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "target/stub-server.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", x -> {
            Req r = new Req(x);
            try {
                Handler h = FAMILIES.get(HOSTS.get(r.host));
                if (h == null) r.fail(404, "unknown host " + r.host);
                else synchronized (StubServer.class) { h.handle(r); }
            } catch (Exception e) {
                e.printStackTrace();
                r.fail(500, String.valueOf(e));
            } finally {
                x.close();
            }
        });
        s.start();
        server = s;
    }

    /** Stops the server and drops its state; a later start() reloads the data. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        store = null;
    }

    /** First host of a family, e.g. hostOf("content"). */
    static String hostOf(String family) {
        for (Map.Entry<String, String> e : HOSTS.entrySet()) if (e.getValue().equals(family)) return e.getKey();
        throw new IllegalStateException("no host for " + family);
    }

    /** Test code only: replaces a Consul kv value (e.g. "app/learnapp/settings"), as a kv PUT does. */
    public static synchronized void putKv(String key, String value) {
        store.kv.put(key, value);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:443 for " + HOSTS.keySet());
        Thread.currentThread().join();
    }
}

// Stand-in for the outside HTTPS servers the app calls by fixed URLs, on 127.0.0.1:443: the remote config JSON
// (dl.dropboxusercontent.com, onedrive.live.com), the store page with its "Current Version" row (play.google.com) and
// text to speech (responsivevoice.org: the `t` text spoken by Debian's espeak-ng, made mp3 by ffmpeg). The JVM reaches
// it through jdk.net.hosts.file and trusts it through javax.net.ssl.trustStore, whose key it serves with (see pom.xml).
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServers implements AutoCloseable {
    /** The config JSON both config hosts serve. */
    public volatile String config = "{}";
    /** The version in the store page's "Current Version" row; null leaves the row out. */
    public volatile String storeVersion;
    /** Host names that answer 503, as a server that is down. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "web-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpsServer https;

    public WebServers() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        // The default provider: under Robolectric that is Conscrypt, behind which SunJSSE's server side fails to start.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = bind(System.currentTimeMillis() + 20000);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(threads);
        https.start();
    }

    /** Port 443 may still be held by another test run on this machine for a while. */
    private static HttpsServer bind(long until) throws Exception {
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > until) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Each request's host, path and query as sent, e.g. "play.google.com/store/apps/details?id=...". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        https.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(host + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        int status = 200;
        String type = "application/json";
        byte[] body;
        if (down.contains(host)) {
            status = 503;
            body = new byte[0];
        } else if (host.equals("play.google.com")) {
            type = "text/html; charset=utf-8";
            String row = storeVersion == null ? "" : "<div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div>"
                    + "<span class=\"htlgb\"><div><span class=\"htlgb\">" + storeVersion + "</span></div></span></div>";
            body = ("<!DOCTYPE html><html><head><title>IntercomWiFi</title></head><body><div class=\"hAyfc\">"
                    + "<div class=\"BgcNfc\">Updated</div><span class=\"htlgb\">May 1, 2021</span></div>" + row
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("responsivevoice.org")) {
            String text = parameter(query, "t");
            type = "audio/mpeg";
            body = text.isEmpty() ? new byte[0] : speak(text);
            if (body.length == 0) status = 400;
        } else {
            body = config.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** The text spoken to wav by espeak-ng, piped through ffmpeg to mp3; empty if either fails. */
    private static byte[] speak(String text) throws IOException {
        List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
                new ProcessBuilder("espeak-ng", "--stdout").redirectError(ProcessBuilder.Redirect.INHERIT),
                new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "wav", "-i", "-", "-f", "mp3", "-")
                        .redirectError(ProcessBuilder.Redirect.INHERIT)));
        try (OutputStream in = pipeline.get(0).getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] mp3 = pipeline.get(1).getInputStream().readAllBytes();
        try {
            for (Process p : pipeline) if (p.waitFor() != 0) return new byte[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        }
        return mp3;
    }
}

/*
 * Stand-in for the feed server at https://feed-api.example, which can't be had here. It serves
 * the feed protocol for real from stubs/data/items.json (oldest item first) and the images in
 * stubs/data/images, over HTTPS on 127.0.0.1:443 with the key in the JVM's trust store
 * (javax.net.ssl.trustStore). The JVM maps feed-api.example to 127.0.0.1 with jdk.net.hosts.file.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedServer {

    /** Items in one feed reply. */
    public static final int PAGE_SIZE = 10;

    private static FeedServer running;

    private final Path data;
    private final List<JSONObject> items = new ArrayList<>();
    private final HttpsServer server;

    /** Starts the server unless it runs already. */
    public static synchronized FeedServer start() throws Exception {
        if (running == null) {
            running = new FeedServer(Paths.get("stubs", "data"));
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Feed server on https://feed-api.example (127.0.0.1:443)");
    }

    private FeedServer(Path data) throws Exception {
        this.data = data;
        JSONArray all = new JSONArray(new String(Files.readAllBytes(data.resolve("items.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < all.length(); i++) {
            items.add(all.getJSONObject(i));
        }

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/prod/feed", ex -> answer(ex, true));
        server.createContext("/prod/items", ex -> answer(ex, false));
        server.createContext("/images/", this::image);
        server.start();
    }

    /**
     * A page of the feed. next is the newest id sent so far, previous the oldest. Forward pages
     * list oldest first, backward pages newest first, as the app adds them.
     */
    private JSONObject feed(JSONObject req) throws JSONException {
        String next = req.optString("next", null);
        String previous = req.optString("previous", null);
        List<JSONObject> page = new ArrayList<>();
        if (next == null && previous == null) {
            int current = indexOf(req.optString("currentId", null));
            int end = current < 0 ? items.size() : Math.min(items.size(), current + PAGE_SIZE / 2 + 1);
            int start = Math.max(0, end - PAGE_SIZE);
            page.addAll(items.subList(start, end));
            if (!page.isEmpty()) {
                previous = id(page.get(0));
                next = id(page.get(page.size() - 1));
            }
        } else if (req.optBoolean("backwards")) {
            int from = indexOf(previous);
            for (int i = from - 1; i >= 0 && i >= from - PAGE_SIZE; i--) {
                page.add(items.get(i));
                previous = id(items.get(i));
            }
        } else {
            int from = indexOf(next);
            for (int i = from + 1; from >= 0 && i < items.size() && page.size() < PAGE_SIZE; i++) {
                page.add(items.get(i));
                next = id(items.get(i));
            }
        }
        return new JSONObject().put("items", new JSONArray(page)).put("next", next).put("previous", previous);
    }

    /** The items with the asked ids, in the asked order; unknown ids are skipped. */
    private JSONObject items(JSONObject req) throws JSONException {
        JSONArray ids = req.getJSONArray("ids");
        JSONArray found = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            int index = indexOf(ids.getString(i));
            if (index >= 0) {
                found.put(items.get(index));
            }
        }
        return new JSONObject().put("items", found);
    }

    private void image(HttpExchange ex) throws IOException {
        Path file = data.resolve("images").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(ex, 200, Files.readAllBytes(file));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id(items.get(i)).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static String id(JSONObject item) {
        return item.optString("id");
    }

    private void answer(HttpExchange ex, boolean feed) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JSONObject req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, (feed ? feed(req) : items(req)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

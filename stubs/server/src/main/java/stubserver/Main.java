// Stand-in for the app's server (not the real one): starts the HTTP side on 127.0.0.1:80 (routed by
// the Host header: API, media hosts, Giphy) and the socket.io relay on 127.0.0.1:8080.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class Main {
    /** Media host -> path prefixes under which every stored file is served. */
    static final Map<String, Set<String>> MEDIA_HOSTS = Map.of(
            "media.example", Set.of("/app/", "/photos/", "/files/"),
            "media-server.example", Set.of("/media/"),
            "photos.example", Set.of("/files/"));

    /** The app's fixed address and ports: HTTP (all hosts) and the socket.io relay. */
    static final String BIND = "127.0.0.1";
    static final int HTTP_PORT = 80, IO_PORT = 8080;

    public static void main(String[] args) throws Exception {
        Path work = Paths.get("").toAbsolutePath();
        Path gifs = work.resolve("gifs");
        if (!Files.isDirectory(gifs)) { // started from elsewhere: gifs/ sits beside target/
            Path jar = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            gifs = jar.getParent().getParent().resolve("gifs");
        }
        Media media = new Media(work.resolve("media"), gifs);
        Api api = new Api(media, work);

        HttpServer http = HttpServer.create(new InetSocketAddress(BIND, HTTP_PORT), 64);
        http.createContext("/", ex -> {
            try {
                serve(ex, api, media);
            } catch (Exception e) {
                e.printStackTrace();
                try { Http.text(ex, 500, "internal error"); } catch (IOException ignored) { }
            }
        });
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        Chat chat = new Chat(BIND, IO_PORT);
        chat.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { chat.stop(); http.stop(0); }));
        System.out.println("stub server up: http " + BIND + ":" + HTTP_PORT + ", socket.io " + BIND + ":" + IO_PORT
                + ", zone " + Api.TZ + ", " + media.gifs.size() + " gifs, work dir " + work);
    }

    static void serve(HttpExchange ex, Api api, Media media) throws IOException {
        Http.Req r = Http.parse(ex);
        String host = r.host, path = r.path;
        if (host.equals("api.example")) {
            Map<String, Object> reply = api.handle(r);
            System.out.println(r.method + " " + host + path + " -> " + reply.get("status") + "/" + reply.get("status_code"));
            Http.json(ex, 200, reply);
            return;
        }
        Set<String> prefixes = MEDIA_HOSTS.get(host);
        if (prefixes != null) {
            for (String p : prefixes) {
                if (!path.startsWith(p)) continue;
                String name = path.substring(p.length());
                byte[] data = media.get(name);
                if (data != null) { Http.send(ex, 200, Media.contentType(name), data); return; }
            }
            Http.text(ex, 404, "not found");
            return;
        }
        if (host.equals("api.giphy.com")) {
            // Giphy's real API refuses requests without a valid api_key, but this stub checks no
            // key and answers every trending or search call.
            if (path.equals("/v1/gifs/trending") || path.equals("/v1/gifs/search")) {
                Http.json(ex, 200, media.giphy(path, r.p));
                return;
            }
            if (path.startsWith("/media/") && media.gifs.containsKey(path.substring(7))) {
                Http.send(ex, 200, "image/gif", media.gifs.get(path.substring(7)));
                return;
            }
            Http.json(ex, 404, Map.of("meta", Map.of("status", 404, "msg", "Not Found")));
            return;
        }
        Http.text(ex, 404, "unknown host: " + host);
    }
}

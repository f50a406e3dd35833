// Stand-in for the app's server (not the real one): the socket.io relay on port 8080 (chat.example,
// livechat.example, livechat-server.example). "new user" maps a user id to its socket, "new message"
// goes on to the receiver's sockets, "new live chat message" goes to every other socket.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Chat {
    private final SocketIOServer server;
    /** user id -> session ids of the sockets that announced it with "new user". */
    private final Map<Integer, Set<UUID>> sockets = new ConcurrentHashMap<>();

    Chat(String host, int port) {
        Configuration cfg = new Configuration();
        cfg.setHostname(host);
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(cfg);
        // Payloads are registered as Object so JSON objects stay maps and are re-emitted unchanged.
        server.addEventListener("new user", Object.class, (client, data, ack) -> {
            Integer id = toInt(data);
            if (id == null) return;
            sockets.values().forEach(s -> s.remove(client.getSessionId())); // one user per socket
            sockets.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(client.getSessionId());
            log("new user " + id + " on " + client.getSessionId());
        });
        server.addEventListener("new message", Object.class, (client, data, ack) -> {
            Integer to = data instanceof Map<?, ?> m ? toInt(m.get("receiverUserId")) : null;
            Set<UUID> targets = to == null ? null : sockets.get(to);
            int n = 0;
            if (targets != null) for (UUID id : targets) {
                SocketIOClient c = server.getClient(id);
                if (c != null && !id.equals(client.getSessionId())) { c.sendEvent("new message", data); n++; }
            }
            log("new message to " + to + " -> " + n + " socket(s)");
        });
        server.addEventListener("new live chat message", Object.class, (client, data, ack) -> {
            server.getBroadcastOperations().sendEvent("new live chat message", client, data);
            log("new live chat message from " + client.getSessionId());
        });
        server.addDisconnectListener(client -> sockets.values().forEach(s -> s.remove(client.getSessionId())));
    }

    void start() { server.start(); }

    void stop() { server.stop(); }

    static Integer toInt(Object o) {
        if (o instanceof Number n) return n.intValue();
        if (o == null) return null;
        try { return (int) Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    private static void log(String s) { System.out.println("[socket.io] " + s); }
}

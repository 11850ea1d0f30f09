package stubs.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the notification socket behind WEBSOCKET_ENDPOINT (test scope; part of the backend
 * stand-in). It speaks socket.io 0.9 over the xhr-polling transport, as AndroidAsync 2.2.1's
 * SocketIOClient does when the handshake offers no websocket: POST socket.io/1/ answers
 * "sid:heartbeat:close:xhr-polling"; GET socket.io/1/xhr-polling/sid is a long poll answered with
 * the next message of that session ("1::" first) or "8::" (noop) after 20 s; a POST there (the
 * client's own "1::", or "0::", which ends the session) is answered "8::". Backend's POST tmc/socket/push calls push.
 */
final class SocketIo {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "socket.io stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Session {
        final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(Collections.singleton("1::"));
        HttpExchange poll;
    }

    private SocketIo() {
    }

    /** Answers a request under socket.io/; a new session gets the meta (when not null) pushed after it connects. */
    static void handle(HttpExchange ex, String path, Map<String, Object> meta) throws IOException {
        String message = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        if (parts.length < 4) {
            String sid = UUID.randomUUID().toString();
            Session session = new Session();
            if (meta != null) {
                session.queue.add(event(meta));
            }
            SESSIONS.put(sid, session);
            reply(ex, sid + ":60:60:xhr-polling");
            return;
        }
        Session session = message.startsWith("0::") ? SESSIONS.remove(parts[parts.length - 1]) : SESSIONS.get(parts[parts.length - 1]);
        if (session == null || ex.getRequestMethod().equals("POST")) {
            reply(ex, session == null ? "7:::unknown session" : "8::");
            return;
        }
        synchronized (session) {
            session.poll = ex;
        }
        flush(session);
        TIMER.schedule(() -> {
            synchronized (session) {
                if (session.poll == ex) {
                    session.poll = null;
                    reply(ex, "8::");
                }
            }
        }, 20, TimeUnit.SECONDS);
    }

    /** Sends every session a "message" event whose one argument is the meta as a JSON string; returns how many. */
    static int push(Map<String, Object> meta) {
        for (Session session : SESSIONS.values()) {
            session.queue.add(event(meta));
            flush(session);
        }
        return SESSIONS.size();
    }

    private static String event(Map<String, Object> meta) {
        return "5:::" + new Gson().toJson(Map.of("name", "message", "args", new String[] {new Gson().toJson(meta)}));
    }

    private static void flush(Session session) {
        synchronized (session) {
            if (session.poll != null && !session.queue.isEmpty()) {
                reply(session.poll, session.queue.poll());
                session.poll = null;
            }
        }
    }

    private static void reply(HttpExchange ex, String text) {
        try {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away; its next poll starts again
        } finally {
            ex.close();
        }
    }
}

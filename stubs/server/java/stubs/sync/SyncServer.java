package stubs.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.msgpack.core.MessagePack;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.torrebex.BinarySerializer;

/**
 * Stand-in for the sync service (the real one is not to be had), on a loopback port. It speaks
 * what the SDK's RpcTask speaks: MessagePack-RPC over HTTP POST to /interface/&lt;method&gt;,
 * request [0, id, method, [params]], answer [1, id, error, result]. init_service takes any
 * non-empty api_key and gives a service id; init_session turns a known service id into a session
 * id and refresh code; refresh_session trades a session's current pair for a new one. Sessions are
 * kept in memory. GET /files/&lt;name&gt; serves the files of one folder (hint JSON, DNA files).
 */
public final class SyncServer {
    private final HttpServer http;
    private final File files;
    private final Set<String> services = ConcurrentHashMap.newKeySet();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public SyncServer(File files) throws IOException {
        this.files = files;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/interface/", this::rpc);
        http.createContext("/files/", this::file);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        ArrayValue request = MessagePack.newDefaultUnpacker(exchange.getRequestBody()).unpackValue().asArrayValue();
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<Value, Value> e : request.get(3).asArrayValue().get(0).asMapValue().entrySet())
            params.put(e.getKey().asStringValue().asString(), e.getValue().isNilValue() ? null
                    : e.getValue().isStringValue() ? e.getValue().asStringValue().asString() : e.getValue().toString());
        Object result = null;
        Object error = null;
        try {
            result = answer(request.get(2).asStringValue().asString(), params);
        } catch (IllegalArgumentException e) {
            error = Collections.singletonMap("message", "{\"error\":{\"code\":" + e.getMessage() + "}}");
        }
        send(exchange, new BinarySerializer().serialize(Arrays.asList(1, request.get(1).asIntegerValue().toLong(), error, result)));
    }

    private Map<String, String> answer(String method, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        switch (method) {
            case "init_service":
                if (params.get("api_key") == null || params.get("api_key").isEmpty()) throw new IllegalArgumentException("4001");
                String service = UUID.randomUUID().toString();
                services.add(service);
                result.put("service_id", service);
                return result;
            case "init_session":
                if (!services.contains(params.get("service_id"))) throw new IllegalArgumentException("4003");
                return newSession(result);
            case "refresh_session":
                String code = sessions.get(String.valueOf(params.get("session_id")));
                if (code == null || !code.equals(params.get("refresh_code"))) throw new IllegalArgumentException("4004");
                sessions.remove(params.get("session_id"));
                return newSession(result);
            default:
                throw new IllegalArgumentException("4000");
        }
    }

    private Map<String, String> newSession(Map<String, String> result) {
        String session = UUID.randomUUID().toString();
        String code = UUID.randomUUID().toString();
        sessions.put(session, code);
        result.put("session_id", session);
        result.put("refresh_code", code);
        return result;
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(files, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package stubs.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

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
 * kept in memory. start_query opens a query for a session and names this server for its samples;
 * POST /query/&lt;method&gt; takes submit_query_samples and get_query_result: a query's result is
 * each reference content (registered with addContent) that holds a run of the submitted sample's
 * bytes, or, for a JPG sample, each reference picture that looks like it (the same mean
 * brightness, within 16 of 255, over a 16x16 grid), and nothing otherwise; get_query_result waits
 * up to its "wait" seconds for a result. POST /log/start_logging answers the log fields it wants and
 * /log/submit keeps what is posted (logs()). GET /files/&lt;name&gt; serves the files of one folder
 * (hint JSON, DNA files).
 */
public final class SyncServer {
    private final HttpServer http;
    private final File files;
    private final Set<String> services = ConcurrentHashMap.newKeySet();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> results = new ConcurrentHashMap<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    public SyncServer(File files) throws IOException {
        this.files = files;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/interface/", this::rpc);
        http.createContext("/query/", this::rpc);
        http.createContext("/log/", this::log);
        http.createContext("/files/", this::file);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        })); // a waiting get_query_result holds no other request up
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A reference content that submitted samples are compared with. */
    public void addContent(String contentId, byte[] reference) {
        contents.put(contentId, reference);
    }

    /** The request paths and bodies posted to the log endpoints, in order. */
    public List<String> logs() {
        return logs;
    }

    private void rpc(HttpExchange exchange) throws IOException {
        ArrayValue request = MessagePack.newDefaultUnpacker(exchange.getRequestBody()).unpackValue().asArrayValue();
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) plain(request.get(3).asArrayValue().get(0));
        Object result = null;
        Object error = null;
        try {
            result = answer(request.get(2).asStringValue().asString(), params);
        } catch (IllegalArgumentException e) {
            error = Collections.singletonMap("message", "{\"error\":{\"code\":" + e.getMessage() + "}}");
        }
        send(exchange, new BinarySerializer().serialize(Arrays.asList(1, request.get(1).asIntegerValue().toLong(), error, result)));
    }

    private static Object plain(Value v) {
        if (v.isNilValue()) return null;
        if (v.isStringValue()) return v.asStringValue().asString();
        if (v.isBinaryValue()) return v.asBinaryValue().asByteArray();
        if (v.isMapValue()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) map.put(e.getKey().asStringValue().asString(), plain(e.getValue()));
            return map;
        }
        return v.toString();
    }

    private Map<String, Object> answer(String method, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        switch (method) {
            case "init_service":
                if (params.get("api_key") == null || params.get("api_key").toString().isEmpty()) throw new IllegalArgumentException("4001");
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
            case "start_query":
                if (!sessions.containsKey(String.valueOf(params.get("session_id")))) throw new IllegalArgumentException("4004");
                String query = UUID.randomUUID().toString();
                results.put(query, new CopyOnWriteArrayList<>());
                Map<String, Object> entry = new HashMap<>();
                entry.put("host", "127.0.0.1");
                entry.put("port", port());
                entry.put("accepts", params.get("sample_type"));
                result.put("request_id", query);
                result.put("service_entries", Collections.singletonList(entry));
                return result;
            case "submit_query_samples":
                List<Map<String, Object>> found = results.get(String.valueOf(params.get("request_id")));
                if (found == null) throw new IllegalArgumentException("4005");
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) params.get("sample_data");
                @SuppressWarnings("unchecked")
                Map<String, Object> info = (Map<String, Object>) data.get("info");
                byte[] sample = (byte[]) data.get("data");
                double bytesPerSecond = info.containsKey("sfreq")
                        ? Double.parseDouble((String) info.get("sfreq")) * Integer.parseInt((String) info.get("bitwidth")) / 8 * Integer.parseInt((String) info.get("channel")) : 1;
                boolean picture = "JPG".equals(info.get("format"));
                for (Map.Entry<String, byte[]> content : contents.entrySet()) {
                    int at = picture ? (samePicture(content.getValue(), sample) ? 0 : -1) : find(content.getValue(), sample);
                    if (at < 0) continue;
                    Map<String, Object> match = new HashMap<>();
                    match.put("content_id", content.getKey());
                    match.put("match_info", Collections.singletonMap("offset", at / bytesPerSecond));
                    match.put("content_attrs", new HashMap<>());
                    synchronized (found) {
                        found.add(match);
                        found.notifyAll();
                    }
                }
                result.put("sample_total_number", found.size());
                return result;
            case "get_query_result":
                List<Map<String, Object>> matches = results.get(String.valueOf(params.get("request_id")));
                if (matches == null) throw new IllegalArgumentException("4005");
                long end = System.currentTimeMillis() + 1000 * Long.parseLong(String.valueOf(params.getOrDefault("wait", "0")));
                synchronized (matches) {
                    while (matches.isEmpty() && System.currentTimeMillis() < end) {
                        try {
                            matches.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                result.put("results", new ArrayList<>(matches));
                matches.clear();
                return result;
            default:
                throw new IllegalArgumentException("4000");
        }
    }

    private Map<String, Object> newSession(Map<String, Object> result) {
        String session = UUID.randomUUID().toString();
        String code = UUID.randomUUID().toString();
        sessions.put(session, code);
        result.put("session_id", session);
        result.put("refresh_code", code);
        return result;
    }

    /** Where in reference a 256-byte run of the sample (taken every 1024 bytes) occurs, or -1. */
    private static int find(byte[] reference, byte[] sample) {
        for (int from = 0; from + 256 <= sample.length; from += 1024)
            for (int i = 0; i + 256 <= reference.length; i++) {
                int k = 0;
                while (k < 256 && reference[i + k] == sample[from + k]) k++;
                if (k == 256) return i;
            }
        return -1;
    }

    /** Whether two encoded pictures show the same: their 16x16 grids of mean brightness differ by under 16 on average. */
    private static boolean samePicture(byte[] reference, byte[] sample) {
        int[] a = grid(reference);
        int[] b = grid(sample);
        if (a == null || b == null) return false;
        int difference = 0;
        for (int i = 0; i < a.length; i++) difference += Math.abs(a[i] - b[i]);
        return difference < 16 * a.length;
    }

    /** The mean brightness (0-255) of each cell of a 16x16 grid laid over a picture, or null if the bytes are no picture. */
    private static int[] grid(byte[] encoded) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(encoded));
        } catch (IOException e) {
            return null;
        }
        if (image == null) return null;
        int[] sum = new int[256];
        int[] count = new int[256];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cell = y * 16 / image.getHeight() * 16 + x * 16 / image.getWidth();
                sum[cell] += ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                count[cell]++;
            }
        for (int i = 0; i < sum.length; i++) sum[i] /= Math.max(1, count[i]);
        return sum;
    }

    private void log(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        logs.add(path + "\n" + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
        send(exchange, path.endsWith("start_logging") ? "{\"audio\":[\"config_xml\",\"match_activities\"]}".getBytes() : new byte[0]);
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

// Stand-in for the app's two servers, on loopback: "service one" (/index.php/api/phone/getuid,
// /index.php/api/app/uploadappdumplog, /index.php/api/phone/statistics) and "service two"
// (/api/user/register, /api/user/binding_device, /api/user/upload_error). It keeps what it is sent
// and answers from that. The app reaches it with -Dserver.url=<getUrl()>.
package standins;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStandin {

    /** A multipart upload as received: its form fields, its file and whether the file matches the MD5 sent. */
    public static class Upload {
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] content;
        public final boolean md5Matches;

        Upload(Map<String, String> fields, String fileName, byte[] content, boolean md5Matches) {
            this.fields = fields;
            this.fileName = fileName;
            this.content = content;
            this.md5Matches = md5Matches;
        }
    }

    /** e-mail -> account id given by register */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** binding_device bodies of known accounts */
    public final List<JSONObject> bindings = new CopyOnWriteArrayList<>();
    /** "brandcode/packetname" -> the UIDs given for it, in order */
    public final Map<String, List<String>> uids = new ConcurrentHashMap<>();
    /** uploadappdumplog uploads */
    public final List<Upload> dumpLogs = new CopyOnWriteArrayList<>();
    /** statistics bodies */
    public final List<JSONObject> statistics = new CopyOnWriteArrayList<>();
    /** upload_error reports: JSON-only ones have no file */
    public final List<Upload> errorReports = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private int nextId = 1;
    private int nextUid = 1;

    private ServerStandin(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        post("/index.php/api/phone/getuid", this::getUid);
        post("/index.php/api/app/uploadappdumplog", this::uploadDumpLog);
        post("/index.php/api/phone/statistics", this::statistics);
        post("/api/user/register", this::register);
        post("/api/user/binding_device", this::binding);
        post("/api/user/upload_error", this::uploadError);
        server.start();
    }

    /** port 0 picks a free one */
    public static ServerStandin start(int port) throws IOException {
        return new ServerStandin(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        JSONObject answer(String contentType, byte[] body) throws Exception;
    }

    private void post(String path, Endpoint endpoint) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"POST".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
                        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 405 : 404, -1);
                        return;
                    }
                    byte[] body = readAll(exchange.getRequestBody());
                    JSONObject answer;
                    try {
                        answer = endpoint.answer(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    } catch (Exception e) {
                        // A body that cannot be read is refused with a JSON error, as both services answer JSON.
                        answer = new JSONObject();
                        answer.put("code", 1);
                        answer.put("result", 1);
                        answer.put("msg", String.valueOf(e.getMessage()));
                    }
                    System.out.println("[server stand-in] " + path + " -> " + answer);
                    byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, out.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(out);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    // ---- service one ----

    private synchronized JSONObject getUid(String contentType, byte[] body) {
        JSONObject request = json(body);
        String key = request.getInteger("brandcode") + "/" + request.getString("packetname");
        // UIDs are made up here from one counter shared by all keys, so a first call gives
        // UID000001 and the next gives UID000002, whatever brandcode or packetname they carry.
        String sn = String.format("UID%06d", nextUid++);
        uids.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(sn);
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("sn", sn);
        return answer;
    }

    private JSONObject uploadDumpLog(String contentType, byte[] body) throws Exception {
        Upload upload = multipart(contentType, body, "dumplog", "logmd5");
        dumpLogs.add(upload);
        JSONObject answer = new JSONObject();
        answer.put("code", upload.md5Matches ? 0 : 1);
        if (!upload.md5Matches) {
            answer.put("msg", "logmd5 does not match the file");
        }
        return answer;
    }

    private JSONObject statistics(String contentType, byte[] body) {
        statistics.add(json(body));
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        return answer;
    }

    // ---- service two ----

    private synchronized JSONObject register(String contentType, byte[] body) {
        String email = json(body).getString("email");
        JSONObject answer = new JSONObject();
        if (email == null || !email.contains("@")) {
            answer.put("result", 1);
            return answer;
        }
        String id = users.get(email);
        // 3 = e-mail already registered; its id is given again
        answer.put("result", id == null ? 0 : 3);
        if (id == null) {
            id = String.valueOf(nextId++);
            users.put(email, id);
        }
        answer.put("id", id);
        return answer;
    }

    private JSONObject binding(String contentType, byte[] body) {
        JSONObject request = json(body);
        JSONObject answer = new JSONObject();
        // 2 = no account with this id
        if (!users.containsValue(String.valueOf(request.getString("id")))) {
            answer.put("result", 2);
            return answer;
        }
        bindings.add(request);
        answer.put("result", 0);
        return answer;
    }

    private JSONObject uploadError(String contentType, byte[] body) throws Exception {
        Upload upload;
        if (contentType != null && contentType.startsWith("multipart/")) {
            upload = multipart(contentType, body, "error_file", "md5");
        } else {
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, Object> e : json(body).entrySet()) {
                fields.put(e.getKey(), String.valueOf(e.getValue()));
            }
            // A JSON-only report has no file to check, so it counts as matching and is answered
            // with result 0.
            upload = new Upload(fields, null, null, true);
        }
        errorReports.add(upload);
        JSONObject answer = new JSONObject();
        answer.put("result", upload.md5Matches ? 0 : 1);
        return answer;
    }

    // ---- helpers ----

    private static JSONObject json(byte[] body) {
        JSONObject json = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
        if (json == null) {
            throw new IllegalArgumentException("empty body");
        }
        return json;
    }

    /** Reads a multipart/form-data body: text parts become fields, the part named fileField is the file. */
    private static Upload multipart(String contentType, byte[] body, String fileField, String md5Field) throws Exception {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new IllegalArgumentException("not multipart");
        }
        String boundary = contentType.substring(boundaryAt + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] content = null;
        // This parser expects CRLF line ends; a body with no part named fileField ends in the
        // exception below, which post turns into a JSON error answer.
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, next - 2); // CRLF before the delimiter
            String name = param(headers, "name");
            String file = param(headers, "filename");
            if (fileField.equals(name)) {
                fileName = file;
                content = data;
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (content == null) {
            throw new IllegalArgumentException("no " + fileField + " part");
        }
        boolean matches = md5(content).equalsIgnoreCase(String.valueOf(fields.get(md5Field)));
        return new Upload(fields, fileName, content, matches);
    }

    private static String param(String headers, String key) {
        for (String part : headers.split(";")) {
            String p = part.trim();
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1).split("\r\n")[0].replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** java standins.ServerStandin [port]  (default 0 = a free port; the URL is printed) */
    public static void main(String[] args) throws Exception {
        ServerStandin standin = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("server stand-in at " + standin.getUrl() + "  (run the app with -Dserver.url=" + standin.getUrl() + ")");
        Thread.currentThread().join();
    }
}

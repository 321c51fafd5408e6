// Stand-in for the Wi-Fi camera, on loopback: its HTTP API as RequestClient calls it
// (/api/getinfo, /api/setresolution, /api/setchannel, /api/setwifi, /api/exposure), an MJPEG
// stream at the stream_url it reports (or announces another stream, e.g. rtsp, when set), and its TCP control port (answers each 0x64 heartbeat with
// 0x65, 0x66 while low on power or 0x67 while the camera head is detached; sendEvent sends any
// event byte). The app reaches it with -Dcamera.host=127.0.0.1 -Dcamera.http.port=<getHttpPort()>;
// the control port must be the app's 8888.
package standins;

import com.alibaba.fastjson.JSONObject;
import com.drasano.idepstech.wifi.socket.SocketClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CameraStandin {

    // ---- settings, as getinfo reports them ----
    private String version = "1.0.0";
    private String resolution = "1280x720";
    private List<String> supportResolutions = new ArrayList<>(Arrays.asList("640x480", "1280x720", "1920x1080"));
    private String wifiSsid = "CAMERA-0001";
    private String password = "12345678";
    private int channel = 6;
    private String deviceName = "WIFI-CAM";
    private int exposure = 0;
    /** a stream served elsewhere (e.g. rtsp); null: its own MJPEG stream */
    private String streamUrl = null;

    // ---- control port state ----
    private volatile boolean lowPower = false;
    private volatile boolean headDetached = false;
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final ServerSocket control;
    /** JPEG files given to it; when none, frames are drawn at the current resolution */
    private final List<byte[]> jpegFiles = new ArrayList<>();
    private volatile boolean stopped = false;

    private CameraStandin(int httpPort, int controlPort, File jpegDir) throws IOException {
        if (jpegDir != null) {
            File[] files = jpegDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"));
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    jpegFiles.add(Files.readAllBytes(f.toPath()));
                }
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        control = new ServerSocket(controlPort, 10, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/", this::api);
        http.createContext("/stream", this::stream);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        Thread accept = new Thread(this::acceptLoop, "camera-standin-control");
        accept.setDaemon(true);
        accept.start();
    }

    /** httpPort 0 picks a free port; controlPort is normally 8888; jpegDir may be null */
    public static CameraStandin start(int httpPort, int controlPort, File jpegDir) throws IOException {
        return new CameraStandin(httpPort, controlPort, jpegDir);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public synchronized String getStreamUrl() {
        return streamUrl != null ? streamUrl : "http://127.0.0.1:" + getHttpPort() + "/stream";
    }

    /** The stream_url getinfo reports, e.g. an rtsp URL served elsewhere; null gives back its own MJPEG stream. */
    public synchronized void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** Ends the HTTP API, the stream and the control port; connected apps see the link close. */
    public void stop() {
        stopped = true;
        http.stop(0);
        try {
            control.close();
        } catch (IOException ignore) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    // ---- what a test or the console sets and reads ----

    /** Sends one event byte (e.g. 0x04 low power, 0x67 head detached) to every connected app. */
    public void sendEvent(int event) {
        for (Socket s : clients) {
            try {
                synchronized (s) {
                    s.getOutputStream().write(event);
                    s.getOutputStream().flush();
                }
            } catch (IOException e) {
                clients.remove(s);
            }
        }
    }

    public void setLowPower(boolean lowPower) {
        this.lowPower = lowPower;
    }

    /** While detached the heartbeat answer is 0x67 and the stream sends no frames. */
    public void setHeadDetached(boolean headDetached) {
        this.headDetached = headDetached;
    }

    public synchronized void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public synchronized void setSupportResolutions(String... resolutions) {
        supportResolutions = new ArrayList<>(Arrays.asList(resolutions));
    }

    public int getHeartbeatCount() {
        return heartbeats.get();
    }

    public int getClientCount() {
        return clients.size();
    }

    public synchronized JSONObject getInfo() {
        JSONObject info = new JSONObject(true);
        info.put("result", 0);
        info.put("version", version);
        info.put("resolution", resolution);
        info.put("support_resolutions", new ArrayList<>(supportResolutions));
        info.put("wifissid", wifiSsid);
        info.put("password", password);
        info.put("channel", channel);
        info.put("device_name", deviceName);
        info.put("stream_url", getStreamUrl());
        info.put("exposure", exposure);
        return info;
    }

    // ---- HTTP API ----

    private void api(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject answer;
        synchronized (this) {
            answer = new JSONObject(true);
            int result = 0;
            switch (command) {
                case "getinfo":
                    answer = getInfo();
                    break;
                case "setresolution":
                    if (supportResolutions.contains(query.get("resolution"))) {
                        // Only the stored value changes; drawFrame reads it for the next drawn
                        // frame, while frames loaded from jpegDir keep the size they were saved
                        // with.
                        resolution = query.get("resolution");
                    } else {
                        result = 1;
                    }
                    break;
                case "setchannel":
                    try {
                        // The channel is only stored and reported by getinfo; no network setting
                        // changes here, and setwifi likewise only stores the new SSID and
                        // password.
                        channel = Integer.parseInt(query.get("channel"));
                    } catch (NumberFormatException e) {
                        result = 1;
                    }
                    break;
                case "setwifi":
                    String ssid = query.get("wifissid");
                    if (ssid == null || ssid.isEmpty() || query.get("password") == null) {
                        result = 1;
                    } else {
                        wifiSsid = ssid;
                        password = query.get("password");
                    }
                    break;
                case "exposure":
                    String action = String.valueOf(query.get("action"));
                    if (action.equals("add")) {
                        exposure++;
                    } else if (action.equals("reduce")) {
                        exposure--;
                    } else if (action.equals("restore")) {
                        exposure = 0;
                    } else {
                        result = 1;
                    }
                    answer.put("exposure", exposure);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
            if (!command.equals("getinfo")) {
                answer.put("result", result);
            }
        }
        System.out.println("[camera stand-in] " + exchange.getRequestURI() + " -> " + answer);
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- MJPEG stream ----

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        int index = 0;
        try (OutputStream os = exchange.getResponseBody()) {
            while (!stopped) {
                if (!headDetached) {
                    byte[] jpeg = jpegFiles.isEmpty() ? drawFrame(index) : jpegFiles.get(index % jpegFiles.size());
                    os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    os.write(jpeg);
                    os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    os.flush();
                    index++;
                }
                Thread.sleep(66); // about 15 frames a second
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the stream
        } finally {
            exchange.close();
        }
    }

    /** Colour bars at the current resolution, with a white band that moves one step per frame. */
    private byte[] drawFrame(int index) throws IOException {
        String[] size;
        synchronized (this) {
            size = resolution.split("x");
        }
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        int band = (index * 8) % width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = (x >= band && x < band + 16) ? 0xFFFFFF : bars[x * bars.length / width];
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---- control port ----

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = control.accept();
                clients.add(socket);
                Thread reader = new Thread(() -> readLoop(socket), "camera-standin-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (b == SocketClient.HEARTBEAT_SEND) {
                    heartbeats.incrementAndGet();
                    // A detached head takes precedence over low power when both are set; an answer
                    // goes out only for a heartbeat byte, and any other byte from the app is read
                    // and ignored.
                    int answer = headDetached ? SocketClient.HEARTBEAT_CAMERA_DETACHED
                            : lowPower ? SocketClient.HEARTBEAT_LOW_POWER : SocketClient.HEARTBEAT_RECV;
                    synchronized (socket) {
                        socket.getOutputStream().write(answer);
                        socket.getOutputStream().flush();
                    }
                }
            }
        } catch (IOException ignore) {
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * java standins.CameraStandin [httpPort [controlPort [jpegDir [streamUrl]]]]  (defaults 0, 8888, drawn frames,
     * its own MJPEG stream; a streamUrl such as rtsp://... is announced instead).
     * Each line typed is an event byte in hex (e.g. 04, 0x67) sent to the connected app.
     */
    public static void main(String[] args) throws Exception {
        CameraStandin camera = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 8888,
                args.length > 2 ? new File(args[2]) : null);
        if (args.length > 3) {
            camera.setStreamUrl(args[3]);
        }
        System.out.println("camera stand-in: HTTP port " + camera.getHttpPort() + ", control port " + camera.control.getLocalPort()
                + ", stream " + camera.getStreamUrl());
        System.out.println("run the app with -Dcamera.host=127.0.0.1 -Dcamera.http.port=" + camera.getHttpPort()
                + "; type an event byte in hex to send it");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                int event = Integer.parseInt(line.startsWith("0x") ? line.substring(2) : line, 16);
                camera.sendEvent(event);
                System.out.println("sent 0x" + Integer.toHexString(event) + " to " + camera.getClientCount() + " client(s)");
            } catch (NumberFormatException e) {
                System.out.println("not a hex byte: " + line);
            }
        }
        Thread.currentThread().join();
    }
}

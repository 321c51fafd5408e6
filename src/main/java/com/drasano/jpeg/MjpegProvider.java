package com.drasano.jpeg;

import com.torrelin.baselib.utils.DDLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an HTTP MJPEG stream (multipart/x-mixed-replace, one JPEG per part) and hands each
 * frame to LocalJpegPlayer, which decodes it for its listener.
 */
public class MjpegProvider {

    private static final int RESULT_CLOSED = 0;
    private static final int RESULT_ERROR = -1;

    private static final int TIMEOUT = 5000;

    private static volatile MjpegProvider instance = null;
    private volatile HttpURLConnection connection;
    private volatile boolean isClosed = false;
    private byte[] frame = new byte[256 * 1024];

    private MjpegProvider() {
    }

    public static MjpegProvider getInstance() {
        if (instance == null) {
            synchronized (MjpegProvider.class) {
                if (instance == null) {
                    instance = new MjpegProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks while the stream lasts. Returns RESULT_CLOSED when close() ended it, the HTTP status
     * when the server refused it, and RESULT_ERROR when it failed or ended by itself.
     */
    public int request(String url) {
        isClosed = false;
        LocalJpegPlayer.init();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                DDLog.e("mjpeg stream refused:" + code);
                return code;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            while (!isClosed) {
                int length = readPartHeaders(in);
                if (length == -2) {
                    break;
                }
                int size = length >= 0 ? readFully(in, length) : readUntilEoi(in);
                if (size < 0) {
                    break;
                }
                LocalJpegPlayer.decode(frame, size);
            }
        } catch (IOException e) {
            if (!isClosed) {
                DDLog.e("mjpeg stream error:" + e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        return isClosed ? RESULT_CLOSED : RESULT_ERROR;
    }

    /**
     * Ends a running request; the blocked read fails and request returns.
     */
    public void close() {
        isClosed = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Skips the boundary and reads a part's headers up to the blank line. Returns the
     * Content-Length, -1 when the part has none, -2 at the end of the stream.
     */
    private int readPartHeaders(InputStream in) throws IOException {
        int length = -1;
        boolean isHeader = false;
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                // Blank lines before the boundary are the end of the previous part
                if (isHeader) {
                    return length;
                }
                continue;
            }
            isHeader = true;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return -2;
    }

    private String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = sb.length();
                if (end > 0 && sb.charAt(end - 1) == '\r') {
                    sb.setLength(end - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return null;
    }

    private int readFully(InputStream in, int length) throws IOException {
        if (frame.length < length) {
            frame = new byte[length];
        }
        int read = 0;
        while (read < length) {
            int n = in.read(frame, read, length - read);
            if (n < 0) {
                return -1;
            }
            read += n;
        }
        return length;
    }

    /**
     * For parts without Content-Length: reads up to and including the JPEG end marker FF D9.
     */
    private int readUntilEoi(InputStream in) throws IOException {
        int size = 0;
        int prev = -1;
        int c;
        while ((c = in.read()) != -1) {
            if (size == frame.length) {
                byte[] bigger = new byte[frame.length * 2];
                System.arraycopy(frame, 0, bigger, 0, size);
                frame = bigger;
            }
            frame[size++] = (byte) c;
            if (prev == 0xFF && c == 0xD9) {
                return size;
            }
            prev = c;
        }
        return -1;
    }
}

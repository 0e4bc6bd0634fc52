package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the streaming server (live channels, catch-up and VOD files), which can't be had
 * here. It runs on 127.0.0.1 and computes every answer from the request path; a query string is
 * ignored. Playlists (the last path segment):
 * <ul>
 * <li>mono.m3u8: live, the last minute before now;</li>
 * <li>mono-FROM-now.m3u8: an event playlist from FROM (unix seconds) up to now;</li>
 * <li>mono-FROM-DURATION.m3u8: FROM to FROM+DURATION seconds, ended once that lies in the past;</li>
 * <li>N.m3u8: a VOD of N seconds.</li>
 * </ul>
 * The first #EXT-X-PROGRAM-DATE-TIME of a live playlist is its first segment's start. Any other
 * file is silent MP3 (plays here without decoders): N seconds for a name N.ext, else one segment.
 */
public class StreamServer {
    static final int SEGMENT_SECONDS = 10;
    private static final Pattern LIVE = Pattern.compile("mono(?:-(\\d+)-(now|\\d+))?\\.m3u8");
    private static final Pattern SECONDS = Pattern.compile("(\\d+)\\.\\w+");

    private final HttpServer server;

    public StreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        long now = System.currentTimeMillis() / 1000;
        Matcher live = LIVE.matcher(name);
        Matcher seconds = SECONDS.matcher(name);
        byte[] body;
        String type = "audio/mpeg";
        if (live.matches()) {
            long from = live.group(1) == null ? now - now % SEGMENT_SECONDS - 60 : Long.parseLong(live.group(1));
            long to = live.group(1) == null || "now".equals(live.group(2)) ? now : from + Long.parseLong(live.group(2));
            body = playlist(from, Math.min(to, now), to <= now && live.group(1) != null);
            type = "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".m3u8") && seconds.matches()) {
            body = playlist(-1, Long.parseLong(seconds.group(1)), true);
            type = "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".m3u8")) {
            body = null;
        } else {
            body = silentMp3(seconds.matches() ? Integer.parseInt(seconds.group(1)) : SEGMENT_SECONDS);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Segments of live time from..to (unix seconds), or with from < 0 a VOD of to seconds. */
    private static byte[] playlist(long from, long to, boolean ended) {
        boolean vod = from < 0;
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(vod ? 0 : from / SEGMENT_SECONDS).append('\n');
        if (!vod) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            text.append("#EXT-X-PROGRAM-DATE-TIME:").append(iso.format(new Date(from * 1000))).append('\n');
        }
        long start = vod ? 0 : from;
        for (long t = start; t + (vod ? 1 : SEGMENT_SECONDS) <= to; t += SEGMENT_SECONDS) {
            long length = Math.min(SEGMENT_SECONDS, to - t);
            text.append("#EXTINF:").append(length).append(".0,\n")
                    .append(vod ? length + ".mp3" : "seg-" + t + ".mp3").append('\n');
        }
        if (ended) {
            text.append("#EXT-X-ENDLIST\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** MPEG-1 Layer III frames, 32 kbit/s, 32 kHz, mono, all-zero (silent) side info and data. */
    private static byte[] silentMp3(int seconds) {
        int frameBytes = 144;
        int frames = seconds * 32000 / 1152;
        byte[] mp3 = new byte[frames * frameBytes];
        for (int i = 0; i < frames; i++) {
            mp3[i * frameBytes] = (byte) 0xFF;
            mp3[i * frameBytes + 1] = (byte) 0xFB;
            mp3[i * frameBytes + 2] = (byte) 0x18;
            mp3[i * frameBytes + 3] = (byte) 0xC0;
        }
        return mp3;
    }
}

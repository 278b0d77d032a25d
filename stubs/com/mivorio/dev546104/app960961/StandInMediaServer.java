package com.mivorio.dev546104.app960961;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet hosts that the app's playlists name: a web host serving audio files
 * and remote playlists (/files/NAME), a live radio stream (/stream) and that radio's SHOUTcast v1
 * server with its status page (/7.html). It runs on this machine (localhost, port from the
 * setting "mediaserver.port", 8930 by default) and serves the files of one folder (stubs/media).
 */
public final class StandInMediaServer {
    /** The port the app's resource arrays name, unless the setting "mediaserver.port" says otherwise. */
    public static final int DEFAULT_PORT = Integer.getInteger("mediaserver.port", 8930);
    /** Listener capacity reported as MAXLISTENERS, like a SHOUTcast server's configured maximum. */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private StandInMediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        // Each stream client holds its thread until it disconnects, so threads are not limited.
        server.setExecutor(executor);
        server.start();
    }

    public static StandInMediaServer start(int port, File folder) throws IOException {
        return new StandInMediaServer(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        StandInMediaServer mediaServer = start(port, folder);
        System.out.println("Stand-in media server on http://localhost:" + mediaServer.getPort() + "/ serving " + folder);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        // Only plain names in the folder; any path part is dropped.
        File file = new File(folder, new File(exchange.getRequestURI().getPath().substring("/files/".length())).getName());
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Sends the stream file's header once, then its samples over and over at playing speed. */
    private void serveStream(HttpExchange exchange) throws IOException {
        Wav wav = streamWav();
        if (wav == null) {
            sendText(exchange, 404, "text/plain", "No stream");
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        int listeners = currentListeners.incrementAndGet();
        peakListeners.accumulateAndGet(listeners, Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try {
            // Answers with a plain HTTP 200 and a WAV body, with no icy- headers or in-stream
            // metadata. A SHOUTcast v1 server answers with an ICY status line and icy- headers and
            // streams compressed audio such as MP3.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(wav.streamHeader());
            int tenth = Math.max(1, wav.byteRate / 10);
            while (!Thread.currentThread().isInterrupted()) {
                for (int at = 0; at < wav.dataLength; at += tenth) {
                    body.write(wav.bytes, wav.dataStart + at, Math.min(tenth, wav.dataLength - at));
                    body.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException disconnected) {
            // The client went away (or the server stops): the listener leaves.
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    /** SHOUTcast v1 answers its status page only to browsers; this stand-in answers others 404. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (userAgent == null || !userAgent.contains("Mozilla")) {
            sendText(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        Wav wav = streamWav();
        // The stream status field is always 1 here, while a SHOUTcast v1 server reports 0 when no
        // source is connected.
        String status = currentListeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + (wav == null ? 0 : wav.bitrate()) + "," + (wav == null ? "" : wav.title);
        sendText(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** The folder's first .wav file by name. */
    private Wav streamWav() throws IOException {
        File[] wavs = folder.listFiles((dir, fileName) -> fileName.toLowerCase().endsWith(".wav"));
        if (wavs == null || wavs.length == 0) return null;
        Arrays.sort(wavs);
        Wav wav = new Wav(wavs[0]);
        return wav.dataLength > 0 ? wav : null;
    }

    /** The parts of a RIFF WAVE file the stream and the status page need. */
    private static final class Wav {
        final byte[] bytes;
        int channels, sampleRate, bitsPerSample, byteRate, dataStart, dataLength;
        String title;

        Wav(File file) throws IOException {
            bytes = Files.readAllBytes(file.toPath());
            String name = file.getName();
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            for (int at = 12; at + 8 <= bytes.length; ) {
                String id = new String(bytes, at, 4, StandardCharsets.US_ASCII);
                int size = readInt(at + 4, 4);
                if (size < 0 || size > bytes.length - at - 8) size = bytes.length - at - 8;
                if (id.equals("fmt ")) {
                    channels = readInt(at + 10, 2);
                    sampleRate = readInt(at + 12, 4);
                    byteRate = readInt(at + 16, 4);
                    bitsPerSample = readInt(at + 22, 2);
                } else if (id.equals("data")) {
                    dataStart = at + 8;
                    dataLength = size;
                }
                at += 8 + ((size + 1) & ~1);
            }
        }

        /** Kilobits per second, as SHOUTcast reports it. */
        int bitrate() {
            // Gives the raw PCM rate of the file, not an encoded bitrate as SHOUTcast reports. For
            // example, 44100 × 2 × 16 / 1000 = 1411.
            return sampleRate * channels * bitsPerSample / 1000;
        }

        /** Everything before the samples, with the lengths set to "unknown" as a live stream has no end. */
        byte[] streamHeader() {
            byte[] header = Arrays.copyOf(bytes, dataStart);
            for (int at : new int[] {4, dataStart - 4}) {
                header[at] = header[at + 1] = header[at + 2] = header[at + 3] = (byte) 0xFF;
            }
            return header;
        }

        private int readInt(int at, int length) {
            int value = 0;
            for (int i = length - 1; i >= 0; i--) {
                value = (value << 8) | (bytes[at + i] & 0xFF);
            }
            return value;
        }
    }
}

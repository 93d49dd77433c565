/*
 * Stand-in for the station's server, which can't be had here: it serves the app's JSON and media
 * from the files under stubs/data, an endless live stream, and logs every POSTed event.
 */
package com.sollavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /name answers stubs/data/name, or name.json; in JSON and playlists "{server}" reads as this
 * server's URL. Audio goes out as fast as it plays. GET /live/stream sends stubs/data/audio/live.wav
 * over and over until the client hangs up; /live/broken breaks the connection after sending it
 * once. POST /events/name logs the body and answers stubs/data/events/name-showid.json for the
 * show of the event, or stubs/data/events/name.json, or {}.
 */
public class StationServer implements HttpHandler {
    private static final File DATA = new File(System.getProperty("station.data", "stubs/data"));

    private final HttpServer server;
    private final String base;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + port;
    }

    /** The POSTed events so far, each as "path body". */
    public List<String> events() {
        return new ArrayList<String>(events);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                events.add(path + " " + body);
                System.out.println("[station] event " + path + " " + body);
                Matcher show = Pattern.compile("\"show\":\\{\"id\":\"([\\w-]+)\"").matcher(body);
                File answer = new File(DATA, path + "-" + (show.find() ? show.group(1) : "") + ".json");
                if (!answer.isFile()) {
                    answer = new File(DATA, path + ".json");
                }
                send(exchange, answer.isFile() ? answer : null, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/live/")) {
                byte[] audio = Files.readAllBytes(new File(DATA, "audio/live.wav").toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 0);
                while (true) {
                    sendPaced(exchange.getResponseBody(), audio);
                    if (path.equals("/live/broken")) {
                        // leaves the connection without ending the chunked answer
                        throw new IllegalStateException("the broken stream breaks");
                    }
                }
            } else {
                File file = new File(DATA, path);
                if (!file.isFile()) {
                    file = new File(DATA, path + ".json");
                }
                send(exchange, file.isFile() ? file : null, null);
            }
            exchange.close();
        } catch (IOException e) {
            // the client hung up
            exchange.close();
        }
    }

    /** Sends the file, or the fallback, or a 404 when there is neither. */
    private void send(HttpExchange exchange, File file, byte[] fallback) throws IOException {
        byte[] body = fallback;
        if (file != null) {
            body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            if (name.endsWith(".json") || name.endsWith(".m3u8")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{server}", base).getBytes(StandardCharsets.UTF_8);
            }
            String type = Files.probeContentType(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        if (file != null && file.getPath().contains("audio")) {
            sendPaced(exchange.getResponseBody(), body);
        } else {
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends audio as fast as it plays: the 16-bit 8 kHz files take 16,000 bytes a second. */
    private static void sendPaced(OutputStream out, byte[] audio) throws IOException {
        for (int i = 0; i < audio.length; i += 4000) {
            out.write(audio, i, Math.min(4000, audio.length - i));
            out.flush();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}

// Stand-in for the operator's voicemail platform that the app's MainService talks to over HTTP.
// It keeps one mailbox's state (tutorial closed, PIN, active greeting type and size) and answers
// transcription orders for the message uids that it was given at start.
//   POST /nut/close                  -> 200, the tutorial is closed
//   POST /pin  (body: the PIN)       -> 200, or 400 unless 4 to 8 digits
//   POST /greeting?type=TYPE (audio) -> 200, the greeting becomes the active one
//   GET  /transcription?uid=UID      -> 200 with the text, or 404 when it has none
// Run: java stubs/VoicemailPlatformStub.java PORT [uid=text ...] [@file with one uid=text a line]

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class VoicemailPlatformStub {
    private final HttpServer server;
    private final Map<String, String> transcriptions;
    private boolean tutorialClosed;
    private String pin;
    private String greetingType;
    private int greetingSize;

    public VoicemailPlatformStub(int port, Map<String, String> transcriptions) throws IOException {
        this.transcriptions = new HashMap<>(transcriptions);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized boolean isTutorialClosed() {
        return tutorialClosed;
    }

    public synchronized String getPin() {
        return pin;
    }

    public synchronized String getGreetingType() {
        return greetingType;
    }

    public synchronized int getGreetingSize() {
        return greetingSize;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        int code = 200;
        String answer = "";
        switch (route) {
            case "POST /nut/close":
                tutorialClosed = true;
                break;
            case "POST /pin":
                String newPin = new String(body, StandardCharsets.UTF_8).trim();
                if (newPin.matches("\\d{4,8}")) {
                    pin = newPin;
                } else {
                    code = 400;
                }
                break;
            case "POST /greeting":
                String type = param(query, "type");
                if (type == null || type.isEmpty()) {
                    code = 400;
                } else {
                    greetingType = type;
                    greetingSize = body.length;
                }
                break;
            case "GET /transcription":
                String text = transcriptions.get(param(query, "uid"));
                if (text == null) {
                    code = 404;
                } else {
                    answer = text;
                }
                break;
            default:
                code = 404;
        }
        System.out.println(route + (query == null ? "" : "?" + query) + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void addTranscription(Map<String, String> map, String line) {
        int eq = line.indexOf('=');
        if (eq > 0) {
            map.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> transcriptions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("@")) {
                for (String line : Files.readAllLines(Paths.get(args[i].substring(1)), StandardCharsets.UTF_8)) {
                    addTranscription(transcriptions, line);
                }
            } else {
                addTranscription(transcriptions, args[i]);
            }
        }
        VoicemailPlatformStub stub = new VoicemailPlatformStub(Integer.parseInt(args[0]), transcriptions);
        stub.start();
        System.out.println("Voicemail platform stub on http://127.0.0.1:" + stub.getPort()
                + " with transcriptions for " + transcriptions.keySet());
    }
}

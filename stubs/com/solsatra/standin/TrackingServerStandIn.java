/*
 * Stand-in for the publisher's telemetry (event tracking) server. It is not the real server: one
 * small HTTP server on 127.0.0.1 that takes the event packages the game's NetworkSender posts,
 * checks them as the sender expects (a JSON object with an "events" array whose events carry a
 * type, a token and data) and keeps the accepted events. A package that is not JSON is answered
 * 989 (invalid protocol), one without events 997 (package rejected). The client finds it through
 * the app property GAME-TRACKING-URL (http://127.0.0.1:<port>/events).
 */
package com.solsatra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingServerStandIn {
    public static final int DEFAULT_PORT = 20081;

    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    private TrackingServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public static TrackingServerStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final TrackingServerStandIn standIn = new TrackingServerStandIn(http);
        http.createContext("/", exchange -> standIn.handle(exchange));
        http.start();
        return standIn;
    }

    /** The address to give the client as GAME-TRACKING-URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    public void stop() {
        server.stop(0);
    }

    /** The events accepted so far, oldest first. */
    public synchronized List<JSONObject> getReceivedEvents() {
        return new ArrayList<JSONObject>(events);
    }

    /** Runs the stand-in on its own: java com.solsatra.standin.TrackingServerStandIn [port] */
    public static void main(String[] args) throws Exception {
        TrackingServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Tracking server stand-in at " + standIn.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            JSONObject message = new JSONObject(text);
            JSONArray received = message.optJSONArray("events");
            if (received == null || received.length() == 0 || !accept(received)) {
                status = 400;
                body = "997";
            } else {
                status = 200;
                body = "OK";
            }
        } catch (JSONException e) {
            status = 400;
            body = "989";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized boolean accept(JSONArray received) {
        List<JSONObject> valid = new ArrayList<JSONObject>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.optJSONObject(i);
            if (event == null || !event.has("type") || !event.has("token") || event.optJSONObject("data") == null) {
                return false;
            }
            valid.add(event);
        }
        events.addAll(valid);
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}

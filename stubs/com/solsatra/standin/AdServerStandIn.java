/*
 * Stand-in for the ad network's server that the in-house ad SDK (glads) asks for banners,
 * full-screen ads and rewarded videos. It is not the real ad server: one small HTTP server on
 * 127.0.0.1 that reads each request as the client sends it (the query names the ad kind and
 * location; the form field "data" is the Base64 of the device's query string) and answers with
 * an ad page built from it. Locations with "interstitial" in their name, and clients that do not
 * play VAST, get an HTML page; other full-screen locations get a rewarded VAST video whose reward
 * currency is the location; its player pings /complete with the requesting account (the device's
 * "anonymous"), and the reward that rewardTo set goes into that account's profile on the services
 * stand-in. The client finds it through the app property GAME-ADS-URL (http://127.0.0.1:<port>/ads).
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServerStandIn {
    public static final int DEFAULT_PORT = 20080;
    /** Length in seconds of the stand-in's videos. */
    public static final int VIDEO_SECONDS = 5;

    private final HttpServer server;
    private final List<String> locations = new ArrayList<String>();
    private int served;
    private ServicesStandIn rewardServices;
    private String rewardKey;
    private int rewardAmount;

    private AdServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public static AdServerStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AdServerStandIn standIn = new AdServerStandIn(http);
        http.createContext("/", exchange -> standIn.handle(exchange));
        http.start();
        return standIn;
    }

    /** The address to give the client as GAME-ADS-URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    public void stop() {
        server.stop(0);
    }

    /** The locations asked for so far, as decoded from the requests, oldest first. */
    public synchronized List<String> getRequestedLocations() {
        return new ArrayList<String>(locations);
    }

    /** A completed rewarded video adds amount to the key of the "_inventory" of the viewer's profile on services. */
    public synchronized void rewardTo(ServicesStandIn services, String key, int amount) {
        rewardServices = services;
        rewardKey = key;
        rewardAmount = amount;
    }

    /** Runs the stand-in on its own: java com.solsatra.standin.AdServerStandIn [port] */
    public static void main(String[] args) throws Exception {
        AdServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Ad server stand-in at " + standIn.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<String, String>();
            parseParams(exchange.getRequestURI().getRawQuery(), query, true);
            if (exchange.getRequestURI().getPath().endsWith("/complete")) {
                synchronized (this) {
                    if (rewardServices != null && query.get("account") != null) {
                        rewardServices.grant(query.get("account"), rewardKey, rewardAmount);
                    }
                }
            }
            Map<String, String> form = new HashMap<String, String>();
            parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form, true);
            Map<String, String> device = new HashMap<String, String>();
            if ("1".equals(form.get("enc")) && form.containsKey("data")) {
                // the client does not URL-encode the values inside the payload
                parseParams(new String(decodeBase64(form.get("data")), StandardCharsets.UTF_8), device, false);
            }
            body = answer(query, device).toString();
        } catch (Exception e) {
            status = 400;
            body = "{\"action\":\"exit\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(Map<String, String> query, Map<String, String> device) throws JSONException {
        String kind = query.get("ad");
        String location = query.get("location");
        if (kind == null || location == null || device.isEmpty()) {
            return new JSONObject().put("action", "exit").put("error", "missing ad, location or data");
        }
        locations.add(location);
        boolean video = !location.contains("interstitial") && "1".equals(device.get("vast"));
        if (query.containsKey("check")) {
            // 2: a rewarded video can be served to this client; 0: none
            return new JSONObject().put("result", video ? "2" : "0");
        }
        served++;
        String lang = device.containsKey("game_lang") ? device.get("game_lang") : "en";
        JSONObject reply = new JSONObject().put("action", "show").put("mraid", "0");
        if ("banner".equals(kind)) {
            return reply.put("content", page(location, lang, "<a href=\"exit:\">x</a>"));
        }
        int width = parseInt(device.get("width"));
        int height = parseInt(device.get("height"));
        reply.put("orientation", width > height ? "landscape" : "portrait");
        if (!video) {
            String close = location.contains("interstitial") ? "exit:" : "exit:checkreward:" + location + ":delivered:1";
            return reply.put("vast", "0").put("content", page(location, lang, "<a href=\"" + close + "\">x</a>"));
        }
        JSONObject info = new JSONObject()
            .put("creative_id", served)
            .put("campaign_id", 1)
            .put("location_id", (location.hashCode() & 0x7fffffff) % 100000)
            .put("reward", true)
            .put("currency", location);
        return reply.put("vast", "1").put("info", info).put("content", vast(location, device.get("anonymous")));
    }

    private static String page(String location, String lang, String closeLink) {
        return "<html lang=\"" + lang + "\"><body style=\"margin:0;background:#204080;color:#ffffff\">"
            + "<div>Ad for " + location + "</div>" + closeLink + "</body></html>";
    }

    private String vast(String location, String account) {
        String duration = String.format("%02d:%02d:%02d", VIDEO_SECONDS / 3600, VIDEO_SECONDS / 60 % 60, VIDEO_SECONDS % 60);
        return "<VAST version=\"2.0\"><Ad id=\"" + served + "\"><InLine><AdTitle>" + location + "</AdTitle>"
            + "<Creatives><Creative><Linear><Duration>" + duration + "</Duration><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
            + "http://127.0.0.1:" + server.getAddress().getPort() + "/video/" + served + ".mp4</MediaFile>"
            + "</MediaFiles><TrackingEvents><Tracking event=\"complete\">http://127.0.0.1:" + server.getAddress().getPort()
            + "/complete?account=" + java.net.URLEncoder.encode(String.valueOf(account), StandardCharsets.UTF_8) + "</Tracking></TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The client's form parser drops the "=" padding, so it is put back before decoding.
     */
    private static byte[] decodeBase64(String text) {
        String padded = text.trim();
        while (padded.length() % 4 != 0) {
            padded += "=";
        }
        return Base64.getMimeDecoder().decode(padded);
    }

    private static void parseParams(String text, Map<String, String> into, boolean urlEncoded) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlEncoded ? URLDecoder.decode(key, "UTF-8") : key, urlEncoded ? URLDecoder.decode(value, "UTF-8") : value);
        }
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

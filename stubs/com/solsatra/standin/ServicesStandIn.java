/*
 * Stand-in for the game publisher's online services (service discovery "eve" and "pandora",
 * accounts "janus", storage "seshat", inbox and push registration "hermes", remote config
 * "hestia", assets "iris", gifts "mercury"). It is not the real back end: one small HTTPS server
 * on 127.0.0.1 that keeps its accounts, tokens, profiles, data, messages and configs in memory and
 * answers each call from what the client sent. The client finds it through the app property
 * GAME-EVE-URL (https://127.0.0.1:<port>/); start() makes this process trust its certificate.
 */
package com.solsatra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServicesStandIn {
    /** The port the app property GAME-EVE-URL names. */
    public static final int DEFAULT_PORT = 8443;

    /** A self-signed certificate for 127.0.0.1, made for this stand-in (PKCS12, password "standin"). */
    private static final String KEY_STORE = ""
        + "MIIEEgIBAzCCA7wGCSqGSIb3DQEHAaCCA60EggOpMIIDpTCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCy"
        + "qGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBSjy+hnb+S6X+2V4bHWwLzNqFQ9"
        + "lgICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEJ7WjT0Q3qiKYImoSUCo6eEEUGHRkZ+Zeuc9f5aKvf"
        + "D/gVWnudVKQXXQoMlIImeJjB7WrwL9T8a1zblrS2Xb0yDaYXgKYtoKFvFrkvemU18JuFfeSUULA726jdeZ4tbAdJ1H"
        + "MUIwHQYJKoZIhvcNAQkUMRAeDgBzAHQAYQBuAGQAaQBuMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc0MDQ2NTk4Nj"
        + "UwggJxBgkqhkiG9w0BBwagggJiMIICXgIBADCCAlcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0B"
        + "BQwwKwQUeo//RyITpFQR5q8ZPQ5T2QXDeaUCAicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBB6RVpezt"
        + "uPHoTWeQT45oJDgIIB4LBHwIj7S7zVEkJhB2LwUNEpgGP0Ovyvo5Swz053rt7J0lDpjCBr0apOKqsFHXQ/Qq/f2P2a"
        + "NyZ4sIwqv2ZKD+X4sdlbUAspZ/c0KFOormUoaQ+YeO03nQuuy43tNSj0S9UZoRXWzWq9O4F5y8kRiHS2I6uUKAayPc"
        + "5XiKVBEaIrBwRtFMeJosc9QtapMePzQ1TGDMCszgkecGGqN7Q96+ZNpwM94HOs0j6syfntHMuqmjLkaHTbxvGILiVv"
        + "8Gm4giScRsA1yYy3h7d3lSJy6maI8jtWKNdFJVjyCMa/drvDlFnbvxpgyK3quep94jCaFPioNW23kZzWzzq2M9DhDq"
        + "XdJWsT0KNtr1tBt0Wl3K6nNXr8jFDSg4c754c0lpQ7twsq1cDFVagImI8hbUxi3HSpzsOuPzUDbfFt+0v8Ijv3kO95"
        + "ND7cUTB/4GHk6juaaxuaOMH6O/jFzlM2oakjJFRmdTE8M+UYH2DhsLs1x6sLJPyQMkR3bDPkUPeYCZeXZDcH1t7Zc4"
        + "/CWv0FQbGIfjHWd2srSEBx68n90JjdxegG/Uivrjg9KXBrEa6Jm+ck+1qMtJ/rkyV+5zUUx54WqRnz6rrOxKid65FC"
        + "xcMuDP5VdnXlKXSjjP7Gv49khxTjbzBNMDEwDQYJYIZIAWUDBAIBBQAEIKFeRhzgj4SIOFO2S01RWRjCoLMSwSWSuW"
        + "whx3KVF2RlBBSf55GSfcTjl7I7hlqsT4c98BR1twICJxA="
        ;
    private static final String[] SERVICES = { "janus", "seshat", "hermes", "hestia", "iris", "mercury", "kairos" };

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byCredential = new HashMap<String, User>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Session> byAccessToken = new HashMap<String, Session>();
    private final Map<String, Session> byRefreshToken = new HashMap<String, Session>();
    private final Map<String, byte[]> assets = new HashMap<String, byte[]>();
    /**
     * The remote config document hestia hands out, its expiry set per request: no game tuning, no
     * store items and no campaigns until setRemoteConfig gives some.
     */
    private JSONObject remoteConfig;
    /** What service discovery says of this build: "current" until setAppStatus says otherwise. */
    private String appStatus = "current";
    private int nextUser = 1;

    private static final class User {
        String id;
        Set<String> credentials = new LinkedHashSet<String>();
        JSONObject profile;
        JSONObject visibility = new JSONObject();
        Map<String, String> data = new HashMap<String, String>();
        Map<String, Boolean> publicData = new HashMap<String, Boolean>();
        Map<String, String> device = new HashMap<String, String>();
        Map<String, JSONArray> inbox = new HashMap<String, JSONArray>();
        Map<String, String> pushEndpoints = new HashMap<String, String>();
        JSONArray transactions = new JSONArray();
        /** Set by ban: the message asset and text the ban names. */
        JSONObject ban;
    }

    private static final class Session {
        User user;
        String scope;
        String credential;
    }

    private ServicesStandIn(HttpsServer server) throws JSONException {
        this.server = server;
        this.remoteConfig = new JSONObject("{\"game\":{},\"fatigue_groups\":[],\"pointcut_actions\":[]}");
    }

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one) and makes this process's HTTPS
     * connections trust the stand-in's certificate.
     */
    public static ServicesStandIn start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "standin".toCharArray();
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY_STORE)), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        final ServicesStandIn standIn = new ServicesStandIn(https);
        https.createContext("/", exchange -> standIn.handle(exchange));
        https.start();
        return standIn;
    }

    public final int getPort() {
        return this.server.getAddress().getPort();
    }

    /** The address to give the client as GAME-EVE-URL. */
    public final String getEveUrl() {
        return "https://127.0.0.1:" + getPort() + "/";
    }

    public final void stop() {
        this.server.stop(0);
    }

    /** Puts a message in the inbox (transport "secured" for gifts) of the account holding credential, or with that fed_id. */
    public final synchronized boolean deliver(String credential, String transport, JSONObject message) {
        User user = find(credential);
        if (user == null) {
            return false;
        }
        inbox(user, transport).put(message);
        return true;
    }

    /**
     * Bans the account holding credential (or with that fed_id): its sign-ins are refused (403 with
     * the reason) and its profile names the ban, with the message in the asset assetName under textId.
     */
    public final synchronized void ban(String credential, String assetName, String textId) throws JSONException {
        find(credential).ban = new JSONObject().put("asset_name", assetName).put("text_id", textId);
    }

    /** Adds amount to the key of the "_inventory" in the profile of the account holding credential (or with that fed_id). */
    public final synchronized void grant(String credential, String key, int amount) throws JSONException {
        User user = find(credential);
        if (user.profile == null) {
            user.profile = new JSONObject();
        }
        JSONObject inventory = user.profile.optJSONObject("_inventory");
        if (inventory == null) {
            inventory = new JSONObject();
            user.profile.put("_inventory", inventory);
        }
        inventory.put(key, inventory.optInt(key) + amount);
    }

    /** Places data under key in the storage of the account holding credential (or with that fed_id); null reads it. */
    public final synchronized String data(String credential, String key, String value) {
        User user = find(credential);
        if (value != null) {
            user.data.put(key, value);
        }
        return user.data.get(key);
    }

    /**
     * Another player's account holding credential (a friend), with a public profile and public data
     * under key, as that player's client uploads them.
     */
    public final synchronized void addPlayer(String credential, JSONObject profile, String key, String value) throws JSONException {
        User user = new User();
        user.id = "user" + (this.nextUser++);
        user.credentials.add(credential);
        this.byCredential.put(credential, user);
        user.profile = profile;
        user.visibility.put("*", "public");
        user.data.put(key, value);
        user.publicData.put(key, Boolean.TRUE);
    }

    public final synchronized void putAsset(String name, byte[] content) {
        this.assets.put(name, content);
    }

    /** "upgrade_required": discovery refuses this build (403); any other status is handed out as given. */
    public final synchronized void setAppStatus(String status) {
        this.appStatus = status;
    }

    public final synchronized void setRemoteConfig(JSONObject config) {
        this.remoteConfig = config;
    }

    /** Runs the stand-in on its own: java com.solsatra.standin.ServicesStandIn [port] */
    public static void main(String[] args) throws Exception {
        ServicesStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Online services stand-in at " + standIn.getEveUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String contentType = "application/json";
        try {
            Map<String, String> params = new HashMap<String, String>();
            parseParams(exchange.getRequestURI().getRawQuery(), params);
            parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            String method = exchange.getRequestMethod();
            String[] path = trimPath(exchange.getRequestURI().getPath());
            Object[] answer;
            synchronized (this) {
                answer = route(method, path, params, exchange);
            }
            status = (Integer) answer[0];
            if (answer[1] instanceof byte[]) {
                body = (byte[]) answer[1];
                contentType = "application/octet-stream";
            } else {
                body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
                if (!(answer[1] instanceof JSONObject) && !(answer[1] instanceof JSONArray)) {
                    contentType = "text/plain";
                }
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Etag", etag(body));
            }
        } catch (Exception e) {
            status = 400;
            body = error("bad_request", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    private Object[] route(String method, String[] path, Map<String, String> params, HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.length >= 2 && path[0].equals("config")) {
            return eve(host);
        }
        if (path.length == 3 && path[0].equals("pandora") && path[1].equals("locate")) {
            for (String service : SERVICES) {
                if (service.equals(path[2])) {
                    return answer(200, host);
                }
            }
            return answer(404, error("unknown_service", path[2]));
        }
        if (path.length == 1 && path[0].equals("authorize")) {
            return authorize(params);
        }
        if (path.length >= 2 && path[0].equals("assets")) {
            byte[] asset = this.assets.get(path[path.length - 1]);
            return asset == null ? answer(404, error("not_found", path[path.length - 1])) : answer(200, asset);
        }

        Session session = this.byAccessToken.get(params.get("access_token"));
        if (session == null) {
            return answer(401, error("invalid_token", "access_token missing or unknown"));
        }
        User user = session.user;
        if (path.length >= 2 && path[0].equals("users") && path[1].equals("me")) {
            return path.length == 2 ? me(user) : linkCredential(user, params);
        }
        if (path.length == 2 && path[0].equals("devices")) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                user.device.put(entry.getKey(), entry.getValue());
            }
            user.device.remove("access_token");
            return answer(200, new JSONObject());
        }
        if (path.length >= 1 && path[0].equals("profiles")) {
            return profiles(method, path, params, session);
        }
        if (path.length >= 3 && path[0].equals("data")) {
            return data(method, path, params, user);
        }
        if (path.length == 3 && path[0].equals("messages")) {
            if ("DELETE".equals(method)) {
                user.inbox.remove(path[1]);
                return answer(200, new JSONObject());
            }
            return answer(200, inbox(user, path[1]));
        }
        if (path.length == 4 && path[0].equals("transports")) {
            user.pushEndpoints.put(path[1], path[3]);
            return answer(200, new JSONObject());
        }
        if (path.length == 3 && path[0].equals("configs")) {
            return config(params);
        }
        if (path.length == 3 && path[0].equals("transactions")) {
            return transaction(path[2], params, user);
        }
        return answer(404, error("not_found", exchange.getRequestURI().getPath()));
    }

    /** Service discovery: every address names this server, as the client reached it. */
    private Object[] eve(String host) throws JSONException {
        if (this.appStatus.equals("upgrade_required")) {
            JSONObject refused = error("upgrade_required", "this version is no longer served");
            refused.put("code", this.appStatus);
            return answer(403, refused);
        }
        String base = "https://" + host + "/";
        JSONObject config = new JSONObject();
        config.put("pandora", base + "pandora");
        String[] keys = { "gllive-ope", "tapjoy", "offline_items", "game_portal", "crm_iap", "ads_agency", "marketing_site", "online_connectivity", "ecomm_api_root" };
        for (String key : keys) {
            config.put(key, base + key + "/");
        }
        config.put("status", this.appStatus);
        return answer(200, config);
    }

    /**
     * Password sign-in creates the account the first time a credential is seen; a refresh grant
     * trades a refresh token for new tokens.
     */
    private Object[] authorize(Map<String, String> params) throws JSONException {
        User user;
        String scope = params.get("scope");
        String credential = params.get("username");
        if ("refresh_token".equals(params.get("grant_type"))) {
            Session old = this.byRefreshToken.remove(params.get("refresh_token"));
            if (old == null) {
                return answer(400, error("invalid_grant", "unknown refresh token"));
            }
            user = old.user;
            credential = old.credential;
            if (scope == null) {
                scope = old.scope;
            }
        } else {
            String password = params.get("password");
            if (credential == null || password == null) {
                return answer(400, error("invalid_request", "username and password are required"));
            }
            user = this.byCredential.get(credential);
            if (user == null) {
                user = new User();
                user.id = "user" + (this.nextUser++);
                user.credentials.add(credential);
                this.byCredential.put(credential, user);
            }
            // An account added by addPlayer holds no password yet: its first sign-in sets it.
            this.passwords.putIfAbsent(credential, password);
            if (!password.equals(this.passwords.get(credential))) {
                return answer(401, error("invalid_credentials", credential));
            }
        }
        if (user.ban != null) {
            JSONObject banned = error("banned", credential);
            banned.put("reason", user.ban.toString());
            return answer(403, banned);
        }
        Session session = new Session();
        session.user = user;
        session.scope = scope;
        session.credential = credential;
        String accessToken = newToken();
        String refreshToken = newToken();
        this.byAccessToken.put(accessToken, session);
        this.byRefreshToken.put(refreshToken, session);
        JSONObject result = new JSONObject();
        result.put("access_token", accessToken);
        result.put("refresh_token", refreshToken);
        result.put("expires_in", 3600);
        result.put("scope", scope == null ? "" : scope);
        result.put("fed_id", user.id);
        return answer(200, result);
    }

    private Object[] me(User user) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("fed_id", user.id);
        result.put("credentials", new JSONArray(user.credentials));
        return answer(200, result);
    }

    /** A credential held by another account is a conflict (409) unless if_exists asks to move it. */
    private Object[] linkCredential(User user, Map<String, String> params) throws JSONException {
        String credential = params.get("credential");
        if (credential == null) {
            return answer(400, error("invalid_request", "credential is required"));
        }
        User owner = this.byCredential.get(credential);
        if (owner != null && owner != user) {
            if (!"overwrite".equals(params.get("if_exists"))) {
                JSONObject conflict = error("conflict", credential);
                conflict.put("fed_id", owner.id);
                return answer(409, conflict);
            }
            owner.credentials.remove(credential);
        }
        user.credentials.add(credential);
        this.byCredential.put(credential, user);
        if (params.get("password") != null) {
            this.passwords.put(credential, params.get("password"));
        }
        return me(user);
    }

    private Object[] profiles(String method, String[] path, Map<String, String> params, Session session) throws JSONException {
        User user = session.user;
        if (path.length == 1) {
            // Batch read of other players' public fields, by credential; each names its credential.
            JSONArray result = new JSONArray();
            String list = params.get("credentials");
            if (list != null) {
                for (String credential : list.split(",")) {
                    User other = this.byCredential.get(credential.trim());
                    if (other != null && other.profile != null) {
                        JSONObject visible = visibleFields(other);
                        visible.put("credential", credential.trim());
                        result.put(select(visible, params.get("include_fields")));
                    }
                }
            }
            return answer(200, result);
        }
        String field = path.length > 3 ? path[3] : null;
        if ("GET".equals(method)) {
            if (user.profile == null) {
                return answer(404, error("not_found", "profile"));
            }
            // The profile names the credential it is read with.
            JSONObject profile = new JSONObject(user.profile.toString());
            profile.put("credential", session.credential);
            if (user.ban != null) {
                profile.put("banned_from", new JSONObject().put("game", new JSONObject().put("message", user.ban)));
            }
            return answer(200, select(profile, params.get("include_fields")));
        }
        if ("delete".equals(field)) {
            user.profile = null;
            user.visibility = new JSONObject();
            return answer(200, new JSONObject());
        }
        if (params.containsKey("visibility")) {
            merge(user.visibility, new JSONObject(params.get("visibility")));
        }
        if ("visibility".equals(field)) {
            return answer(200, user.visibility);
        }
        if (user.profile == null) {
            user.profile = new JSONObject();
        }
        String object = params.get("object");
        if (object != null) {
            Object value = new org.json.JSONTokener(object).nextValue();
            if (field != null) {
                user.profile.put(field, value);
            } else if (value instanceof JSONObject) {
                if ("set".equals(params.get("operation"))) {
                    user.profile = (JSONObject) value;
                } else {
                    merge(user.profile, (JSONObject) value);
                }
            }
        }
        return answer(200, user.profile);
    }

    private Object[] data(String method, String[] path, Map<String, String> params, User user) {
        User owner = "me".equals(path[1]) ? user : this.byCredential.get(path[1]);
        if (owner == null) {
            owner = findById(path[1]);
        }
        if (owner == null) {
            return answer(404, error("not_found", path[1]));
        }
        String key = path[2];
        if (path.length > 3 && "delete".equals(path[3])) {
            if (owner != user) {
                return answer(403, error("forbidden", key));
            }
            user.data.remove(key);
            return answer(200, new JSONObject());
        }
        if ("GET".equals(method)) {
            String value = owner.data.get(key);
            if (value == null || (owner != user && !Boolean.TRUE.equals(owner.publicData.get(key)))) {
                return answer(404, error("not_found", key));
            }
            return answer(200, value);
        }
        if (owner != user) {
            return answer(403, error("forbidden", key));
        }
        String value = params.get("data");
        if (value == null) {
            return answer(400, error("invalid_request", "data is required"));
        }
        user.data.put(key, value);
        // "public" and "public_write" can be read by every player.
        user.publicData.put(key, params.get("visibility") != null && params.get("visibility").startsWith("public"));
        return answer(200, new JSONObject());
    }

    /** The stored config, valid for a day from the time the client sent. */
    private Object[] config(Map<String, String> params) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now;
        try {
            now = format.parse(params.get("now"));
        } catch (Exception e) {
            now = new Date();
        }
        JSONObject config = new JSONObject(this.remoteConfig.toString());
        config.put("expiry", format.format(new Date(now.getTime() + 24L * 3600L * 1000L)));
        if (params.get("profile_name") != null) {
            config.put("profile_name", params.get("profile_name"));
        }
        return answer(200, config);
    }

    /** A gift or bundle the game grants: recorded on the account and answered with its id. */
    private Object[] transaction(String kind, Map<String, String> params, User user) throws JSONException {
        if (!"gifts".equals(kind) && !"gift_bundles".equals(kind)) {
            return answer(404, error("not_found", kind));
        }
        String item = "gifts".equals(kind) ? params.get("item") : params.get("bundle");
        if (item == null) {
            return answer(400, error("invalid_request", "item or bundle is required"));
        }
        JSONObject transaction = new JSONObject();
        transaction.put("transaction_id", "t" + (user.transactions.length() + 1));
        transaction.put("item", item);
        transaction.put("quantity", params.containsKey("quantity") ? params.get("quantity") : "1");
        transaction.put("delivery_type", params.get("delivery_type"));
        transaction.put("pointcut_action_id", params.get("pointcut_action_id"));
        user.transactions.put(transaction);
        return answer(200, transaction);
    }

    private User find(String credential) {
        User user = this.byCredential.get(credential);
        return user != null ? user : findById(credential);
    }

    private User findById(String id) {
        for (User user : this.byCredential.values()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject visibleFields(User user) throws JSONException {
        boolean allPublic = "public".equals(user.visibility.optString("*"));
        JSONObject visible = new JSONObject();
        Iterator<String> keys = user.profile.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String rule = user.visibility.optString(key, null);
            if ("public".equals(rule) || (rule == null && allPublic)) {
                visible.put(key, user.profile.get(key));
            }
        }
        return visible;
    }

    private static JSONObject select(JSONObject object, String include) throws JSONException {
        if (include == null || include.trim().isEmpty()) {
            return object;
        }
        // "inventory.population" selects one field of the inventory object.
        JSONObject selected = new JSONObject();
        for (String field : include.split(",")) {
            String[] path = field.trim().split("\\.");
            Object value = object;
            for (String part : path) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            if (value != null) {
                JSONObject into = selected;
                for (int i = 0; i < path.length - 1; i++) {
                    if (into.optJSONObject(path[i]) == null) {
                        into.put(path[i], new JSONObject());
                    }
                    into = into.getJSONObject(path[i]);
                }
                into.put(path[path.length - 1], value);
            }
        }
        return selected;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static JSONArray inbox(User user, String transport) {
        JSONArray messages = user.inbox.get(transport);
        if (messages == null) {
            messages = new JSONArray();
            user.inbox.put(transport, messages);
        }
        return messages;
    }

    private String newToken() {
        byte[] bytes = new byte[18];
        this.random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String etag(byte[] body) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
        StringBuilder text = new StringBuilder("\"");
        for (int i = 0; i < 8; i++) {
            text.append(String.format("%02x", digest[i]));
        }
        return text.append('"').toString();
    }

    private static JSONObject error(String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", code);
            error.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error;
    }

    private static Object[] answer(int status, Object body) {
        return new Object[] { status, body };
    }

    private static String[] trimPath(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    private static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                into.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}

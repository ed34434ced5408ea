/*
 * Runs a background loop that moves tracker messages from a MessageStore to a server and acts on
 * the server's reply. The run loop is a small state machine. State 0 waits until the tracker's
 * config names a server URL and builds a ServerConfigSender, state 1 picks the next stored
 * message, and state 2 polls that sender until onResponse sets the state back to 1 or 0. Stored
 * messages of types 1 and 0 are posted, while type 2 holds batch events that are merged and handed
 * back to the tracker's event queue without being posted. sendMessage records which stored type is
 * in flight and where a game-version split fell, and onResponse uses those two fields to erase
 * only the events that were sent.
 */
package com.solsatra.android.GAND.GloftLB2P;

import android.os.SystemClock;

import com.solsatra.android.wrapper.LocationHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkSender extends BaseNetworkTask implements Runnable {
    /**
     * Built in state 0 of run and read by sendMessage, which run only calls from state 1, after
     * this has been set.
     */
    private ServerConfigSender serverConfigSender;
    /**
     * Message loaded for the send in progress; onResponse sets it back to null for any reply.
     */
    private Message2 currentMessage;
    /**
     * Start of the current throttle window on the SystemClock.elapsedRealtime clock, in
     * milliseconds; state 1 of run reads it together with throttleSeconds.
     */
    long throttleStartTime;
    Thread thread = null;
    /**
     * False until the first type-2 batch pass with events ends; during that pass every leftover
     * batch event is promoted to a normal event instead of being put back as a batch.
     */
    protected boolean firstBatchSent = false;
    /**
     * Failed replies in a row; compared with maxSendRetries in onResponse and reset on success or
     * when the sender gives up on the current failure run.
     */
    int retryCount = 0;
    /**
     * Store type of the message in flight, or -1 when none; saveRefusedMessage and
     * removeSentEvents do nothing at -1.
     */
    private int currentMessageType = -1;
    /**
     * UUID of the last package built by addCommonParams, used to tag logs and error reports;
     * cleared after a successful reply.
     */
    String packageUuid = "N/A";
    /**
     * Index of the first event with a different game version in the message in flight, or -1;
     * tells removeSentEvents where the sent part ended.
     */
    private int versionSplitIndex = -1;
    /**
     * Length of the throttle window in seconds; zero or less means no throttling.
     */
    int throttleSeconds = 0;
    /**
     * Changed both by run and by onResponse; only state 1 starts a send and only state 2 polls for
     * the reply.
     */
    private int state = 0;
    private Tracker tracker;
    private MessageStore messageStore;
    /**
     * Set by finishNetwork to end the run loop; nothing in this class clears it again.
     */
    private boolean finished;

    /**
     * Starts in state 0, so nothing is sent before run has seen a server config.
     */
    NetworkSender(Tracker tracker) {
        this.tracker = tracker;
        messageStore = MessageStore.getInstance(this.tracker);
        finished = false;
        state = 0;
    }

    /**
     * Loads the stored message of the given type, returning null while tracker.initTime is not yet
     * positive. A store entry that loads as null or holds no events is deleted and null is
     * returned, so run falls through to the next type.
     */
    private Message2 createMessage(int type) {
        Message2 result = null;
        if (tracker.initTime <= 0L) {
            Logger.info("AttempToCreateMessageFromSaveFile NULLLLLLLLLLLLLLLLLL");
        } else {
            Message2 message = messageStore.load(type);
            if (message != null) {
                if (message.getEventCount() <= 0) {
                    messageStore.delete(type);
                } else {
                    Logger.debug("MSG Created \n" + message, 1);
                    result = message;
                }
            } else {
                messageStore.delete(type);
            }
        }
        return result;
    }

    // Writes the refused part of the current message to a file named after the status code.
    private void saveRefusedMessage(int statusCode) {
        if (currentMessageType != -1) {
            // Reloads the stored copy, which still holds every event, so the file gets the first
            // maxEventsPerMessage events in store order; any failure is only logged.
            Message2 message = messageStore.load(currentMessageType);
            if (message != null) {
                try {
                    JSONArray events = message.content.getJSONArray("events");
                    if (events.length() > maxEventsPerMessage) {
                        JSONArray trimmed = new JSONArray();
                        for (int index = 0; index < maxEventsPerMessage; index++) {
                            trimmed.put(events.get(index));
                        }
                        message.content.remove("events");
                        message.content.put("events", trimmed);
                    }
                    // The name also carries the current time in seconds, so refusals with the same
                    // code land in separate files unless they fall in the same second.
                    Logger.writeFile("Refused_" + statusCode + "_" + String.valueOf(getCurrentTimeSeconds()) + ".bin", message.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Parses reply text into a status code, returning 0 for anything Integer.parseInt rejects,
     * including null and numbers followed by words; callers treat 0 as non-numeric.
     */
    private static int parseStatusCode(String text) {
        int code;
        try {
            code = Integer.parseInt(text);
        } catch (Exception e) {
            Logger.warn("" + e.getMessage());
            code = 0;
        }
        return code;
    }

    // Returns the index of the first event whose game version differs from the given one, or -1.
    private static int findVersionChange(JSONArray events, String version) {
        // Starts at 1 because the caller takes the version from event 0. For versions a, a, b, a
        // and version a it returns 2; with a single event or all versions equal it returns -1. An
        // event lacking data or ver also ends the scan at its own index, since the catch falls
        // through to the return.
        int index = 1;
        while (index < events.length()) {
            try {
                if (events.getJSONObject(index).getJSONObject("data").getString("ver").compareTo(version) == 0) {
                    index++;
                    continue;
                }
            } catch (JSONException e) {
                Logger.info("[Network]: (!) CheckGameVersion: Exception catched");
            }
            return index;
        }
        index = -1;
        return index;
    }

    /**
     * Stamps package-level fields onto the outgoing message in place: send time in seconds, local
     * time, device and account identifiers, install data, a fresh UUID, location and versions.
     * Most identifiers are only added when non-null and non-empty. A JSONException from any put
     * stops the remaining keys from being set and is only logged.
     */
    private void addCommonParams(JSONObject object) {
        long timestamp = getCurrentTimeSeconds();
        long localTimestamp = Tracker.getLocalTimestamp();
        try {
            object.put("ts", timestamp);
            object.put("ts_local", localTimestamp);
            String imei = tracker.imei;
            String macAddress = tracker.macAddress;
            String hdidfv = tracker.hdidfv;
            String gdid = tracker.gdid;
            String protocolVersion = tracker.protocolVersion;
            String anonId = tracker.getAnonId();
            String fedAccessToken = tracker.getFedAccessToken();
            String androidId = tracker.androidId;
            String clientId = tracker.clientId;
            String gaid = Tracker.getGaid();
            if (macAddress != null && !macAddress.equals("")) {
                object.put("mac", macAddress);
            }
            if (imei != null && !imei.equals("")) {
                object.put("imei", imei);
            }
            if (androidId != null && !androidId.equals("")) {
                object.put("aid", androidId);
            }
            if ("" != "") {
                object.put("sn", "");
            }
            // ggid is only refreshed when the message already carries one; it is never added here.
            if (object.has("ggid")) {
                object.put("ggid", Tracker.getGgid());
            }
            object.put("proto_ver", protocolVersion);
            object.put("platform", "android");
            object.put("client_id", clientId);
            if (!gaid.equals("")) {
                object.put("gaid", gaid);
            }
            object.put("install_ts", Tracker.getInstallInfo().installTimestamp);
            object.put("install_id", Tracker.getInstallInfo().installId);
            String dataCenterId = Tracker.getDataCenterId();
            if (dataCenterId != null && !dataCenterId.equals("")) {
                object.put("data_center_id", dataCenterId);
            }
            // Draws UUIDs until Logger.isUuidValid accepts one; packageUuid keeps it so the reply
            // and any error report can be tied to this package.
            String uuid;
            do {
                uuid = UUID.randomUUID().toString();
            } while (!Logger.isUuidValid(uuid));
            object.put("uuid", uuid);
            packageUuid = uuid;
            // Location is added only when LocationHelper reports status 0; any other status is
            // logged with the package UUID and the three keys are left out.
            int locationStatus = LocationHelper.getStatus();
            if (locationStatus == 0) {
                object.put("latitude", LocationHelper.getLatitude());
                object.put("longitude", LocationHelper.getLongitude());
                object.put("accuracy", LocationHelper.getAccuracy());
            } else {
                Logger.warn("[Message][GeoLocation]: (!) Failed for package UUID: " + packageUuid + " with status code: " + locationStatus);
            }
            object.put("glot_ver", "330");
            object.put("ver", Tracker.getGameVersion());
            if (hdidfv != null) {
                object.put("hdidfv", hdidfv);
            }
            if (gdid != null && !gdid.equals("")) {
                object.put("gdid", gdid);
            }
            // anon_id is always present, set to 0 when the tracker has none. A federated token is
            // attached only when it exists and the tracker allows it, with a warning if it would
            // go out next to anon_id 0.
            if (anonId == null || anonId.equals("")) {
                anonId = "0";
            }
            object.put("anon_id", anonId);
            if (fedAccessToken != null && !fedAccessToken.equals("") && Tracker.isFedTokenEnabled()) {
                if (anonId.equals("0")) {
                    Logger.warn("Warning!!! ... Try to include fed_access_token but the anon_id has wrong value");
                }
                object.put("fed_access_token", fedAccessToken);
            }
            // udid is stripped from every package even when the stored message carried one.
            if (object.has("udid")) {
                object.remove("udid");
            }
        } catch (JSONException e) {
            Logger.info("[Network]: Exception when checking missing message params: " + e.getMessage());
        }
    }

    // Removes the events that were just sent from the stored message, keeping the rest for later.
    private void removeSentEvents() {
        // Runs only while a send is in flight and ends by clearing currentMessageType and
        // versionSplitIndex, so a second call for the same reply does nothing.
        if (currentMessageType != -1) {
            Message2 message = messageStore.load(currentMessageType);
            if (message != null) {
                try {
                    JSONArray events = message.content.getJSONArray("events");
                    int length = events.length();
                    // A version split within the size limit means exactly the first
                    // versionSplitIndex events were sent, so those are dropped and the rest saved
                    // back; for a split at 3 over 8 events, events 3 to 7 stay.
                    if (this.versionSplitIndex > 0 && this.versionSplitIndex <= NetworkSender.maxEventsPerMessage) {
                        JSONArray remaining = new JSONArray();
                        for (int index = this.versionSplitIndex; index < length; index++) {
                            remaining.put(events.get(index));
                        }
                        message.content.remove("events");
                        message.content.put("events", remaining);
                        messageStore.save(message, currentMessageType);
                    } else if (length > NetworkSender.maxEventsPerMessage) {
                        JSONArray remaining = new JSONArray();
                        for (int index = NetworkSender.maxEventsPerMessage; index < length; index++) {
                            remaining.put(events.get(index));
                        }
                        message.content.remove("events");
                        message.content.put("events", remaining);
                        messageStore.save(message, currentMessageType);
                    } else {
                        // Everything stored was sent, so the whole store entry is removed.
                        messageStore.delete(currentMessageType);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                // A stored message that no longer loads is deleted as well.
                messageStore.delete(currentMessageType);
            }
            currentMessageType = -1;
            this.versionSplitIndex = -1;
        }
    }

    /**
     * Wall-clock time in whole seconds, with a non-positive clock reading clamped to 0.
     */
    private static long getCurrentTimeSeconds() {
        long currentTimeMillis = System.currentTimeMillis();
        return (currentTimeMillis <= 0L ? 0L : currentTimeMillis) / 1000L;
    }

    /**
     * Milliseconds since boot from SystemClock, the same clock run compares against
     * throttleStartTime; it does not follow wall-clock changes.
     */
    static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Cuts the message down to one game version and at most maxEventsPerMessage events, stamps the
     * common params, hands each event to the tracker and posts the result through the
     * ServerConfigSender. Only the loaded copy changes; the stored message keeps every event until
     * onResponse decides what to erase. A JSON error while cutting is logged and the message goes
     * out as it stands.
     */
    private void sendMessage(Message2 message, int messageType) {
        if (message == null) {
            Logger.warn("!!!!!!!!!!! ERROR !!!!!!!! message NULL");
        } else {
            try {
                JSONArray events = message.content.getJSONArray("events");
                try {
                    // Only events with the same game version as the first one go in one package.
                    versionSplitIndex = findVersionChange(events, events.getJSONObject(0).getJSONObject("data").getString("ver"));
                    // For versions a, a, b the split is 2 and only the two a events stay in this
                    // package; the b event waits in the store for a later send.
                    if (versionSplitIndex > 0) {
                        JSONArray sameVersion = new JSONArray();
                        for (int index = 0; index < versionSplitIndex; index++) {
                            sameVersion.put((JSONObject) events.get(index));
                        }
                        message.content.remove("events");
                        message.content.put("events", sameVersion);
                    }
                } catch (JSONException e) {
                    Logger.info("[Network]: (!) Exception catched when getting game version");
                    Logger.logException(e);
                }
                JSONArray currentEvents = message.content.getJSONArray("events");
                // The size cap is applied after the version split, so a package never holds more
                // than maxEventsPerMessage events.
                if (currentEvents.length() > maxEventsPerMessage) {
                    JSONArray trimmed = new JSONArray();
                    for (int index = 0; index < maxEventsPerMessage; index++) {
                        trimmed.put(currentEvents.get(index));
                    }
                    message.content.remove("events");
                    message.content.put("events", trimmed);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Common params are stamped after cutting, so the UUID and timestamps describe the
            // package actually posted.
            addCommonParams(message.content);
            try {
                JSONArray events = message.content.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    // Each event goes to tracker.registerSentEvent before the post and whatever
                    // the reply turns out to be.
                    tracker.registerSentEvent(event);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Recorded so onResponse can find the stored message this package came from.
            this.currentMessageType = messageType;
            ServerConfigSender sender = this.serverConfigSender;
            String payload = message.content.toString();
            // A new HttpPoster is made for every send. When the config URL is not known yet
            // nothing is posted, though run still moves to state 2.
            sender.poster = new HttpPoster(sender);
            if (sender.url == null) {
                Logger.info("SERVERCONFIG HAS NOT BEEN LOADED YET !!!!!");
            } else {
                String url = sender.url;
                sender.payload = payload;
                sender.poster.post(url, sender.payload);
                // requestDone is cleared only after the post call returns.
                sender.requestDone = false;
            }
        }
    }

    /**
     * Handles the reply to the package in flight. Success erases the sent events and returns the
     * loop to state 1. A failure maps the reply to a status code, decides whether to erase, keep
     * or block, then either retries or gives up after maxSendRetries failures.
     */
    protected final void onResponse(String response, boolean success) {
        if (success) {
            retryCount = 0;
            removeSentEvents();
            currentMessage = null;
            tracker.saveState();
            state = 1;
            Logger.info("Reponse: " + response + " for package UUID: " + packageUuid);
            // Cleared so later logs no longer refer to this package.
            packageUuid = "";
        } else {
            // 1: the message is done with (erased or dropped), 0: it may be sent again
            int giveUp;
            if (response != null) {
                int statusCode = parseStatusCode(response);
                // A reply such as 996 followed by text fails to parse whole, so its first three
                // characters are tried: 996 Rejected gives 0 first, then 996.
                if (statusCode == 0 && response != "0" && response.length() > 3) {
                    statusCode = parseStatusCode(response.substring(0, 3));
                }
                // A code of 0 is reported as non-numeric here and then also reaches the default
                // branch below.
                if (statusCode == 0) {
                    tracker.reportError(1407, "[Network]: (!) Received non-numeric HTTP status code! Code was: " + response, packageUuid);
                }
                switch (statusCode) {
                    // Codes 989, 996, 997 and 998 write the refused events to a file, then drop
                    // them; saveRefusedMessage must run first because removeSentEvents rewrites
                    // the store and clears currentMessageType.
                    case 989:
                        {
                            tracker.reportError(989, "[Network]: (!) ETS - Invalid protocol!", packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            giveUp = 1;
                            break;
                        }
                    // Codes 990, 994, 995 and 999 keep the events in the store for another try.
                    case 990:
                        {
                            tracker.reportError(990, "[Network]: (!) ETS - GGI/Version rejected by admin!", packageUuid);
                            giveUp = 0;
                            break;
                        }
                    // 991 blocks further sending but keeps the events on the device.
                    case 991:
                        {
                            tracker.reportError(991, "[Network]: (!) ETS - GGI/Version blocked by admin! Stop sending!", packageUuid);
                            tracker.sendingBlocked = true;
                            tracker.trackingDisabled = false;
                            giveUp = 0;
                            break;
                        }
                    // 992 blocks sending and erases the events; 993 below does the same and also
                    // disables tracking.
                    case 992:
                        {
                            tracker.reportError(992,
                                    "[Network]: (!) ETS - GGI/Version blocked by admin! Stop sending, erase from device!",
                                    packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            tracker.sendingBlocked = true;
                            tracker.trackingDisabled = false;
                            giveUp = 1;
                            break;
                        }
                    case 993:
                        {
                            tracker.reportError(993,
                                    "[Network]: (!) ETS - GGI/Version blocked by admin! Disable tracking, stop, erase!",
                                    packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            tracker.sendingBlocked = true;
                            tracker.trackingDisabled = true;
                            giveUp = 1;
                            break;
                        }
                    case 994:
                        {
                            tracker.reportError(994, "[Network]: (!) ETS - Server is shutting down, retrying sending", packageUuid);
                            giveUp = 0;
                            break;
                        }
                    case 995:
                        {
                            tracker.reportError(995, "[Network]: (!) ETS - Batch storage refused, retrying sending", packageUuid);
                            giveUp = 0;
                            break;
                        }
                    case 996:
                        {
                            tracker.reportError(996, "[Network]: (!) ETS - Rejected the events!", packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            giveUp = 1;
                            break;
                        }
                    case 997:
                        {
                            tracker.reportError(997, "[Network]: (!) ETS - Rejected the package!", packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            giveUp = 1;
                            break;
                        }
                    case 998:
                        {
                            tracker.reportError(998, "[Network]: (!) ETS - Rejected the headers!", packageUuid);
                            saveRefusedMessage(statusCode);
                            removeSentEvents();
                            giveUp = 1;
                            break;
                        }
                    case 999:
                        {
                            tracker.reportError(999, "[Network]: (!) ETS - Time has expired!", packageUuid);
                            giveUp = 0;
                            break;
                        }
                    // Any other code, including 0 from an unreadable reply, blocks sending and
                    // drops the events without writing a refused file.
                    default:
                        {
                            tracker.reportError(1500, "[Network]: (!) Received unknown status code! Code was: " + statusCode, packageUuid);
                            tracker.sendingBlocked = true;
                            tracker.trackingDisabled = false;
                            removeSentEvents();
                            giveUp = 1;
                            break;
                        }
                }
            } else {
                // No reply text at all counts as a failure worth retrying.
                giveUp = 0;
            }
            // The next send reloads from the store, so dropping the loaded copy loses nothing that
            // was kept.
            currentMessage = null;
            tracker.saveState();
            state = 1;
            // With maxSendRetries of 3, two retryable failures return to state 1 and the third
            // drops to state 0; a give-up code goes to state 0 at once. Events kept in the store
            // stay there either way.
            retryCount++;
            if (retryCount < maxSendRetries && giveUp == 0) {
                state = 1;
            } else {
                Logger.warn("SEND MESSAGE FAILD");
                retryCount = 0;
                // State 0 makes run build a fresh ServerConfigSender before the next send.
                state = 0;
                tracker.saveState();
            }
        }
    }

    /**
     * Waits for any earlier loop thread before starting a new one; that join only returns once
     * finished is set, and since finished is never cleared, a loop started after finishNetwork
     * ends on its first check.
     */
    public final void startTrackerMultiThreadMode() {
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {}
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops the loop and waits for its thread; since run checks finished around each 50 ms wait,
     * the join returns once the pass in progress ends, which may include a whole batch-processing
     * step.
     */
    final void finishNetwork() {
        Logger.debug("[Network] FinishNetwork called", 1);
        finished = true;
        // Clearing networkActive also keeps state 1 from picking new messages.
        tracker.networkActive = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {}
        }
        thread = null;
    }

    @Override
    public final void run() {
        // Each pass waits up to 50 ms on this object, then checks finished again before acting, so
        // a stop request keeps new work from starting.
        while (!finished) {
            try {
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {}
            if (finished) {
                break;
            }
            // 0: waiting for server config, 1: ready to send, 2: request in progress
            switch (state) {
                case 0:
                    // Config counts as ready only once loaded and naming a URL other than 0.
                    if (tracker.configLoaded && Tracker.serverConfigUrl.compareTo("0") != 0) {
                        serverConfigSender = new ServerConfigSender(Tracker.serverConfigUrl);
                        serverConfigSender.networkSender = this;
                        serverConfigSender.tracker = tracker;
                        state = 1;
                    }
                    continue;
                case 1:
                    // Sending needs the network flag and tracker.canSend; otherwise the pass does
                    // nothing and the loop tries again later.
                    if (tracker.networkActive && tracker.canSend()) {
                        int throttled;
                        // A throttle window ends once more whole seconds than throttleSeconds have
                        // passed: with 30 seconds and a start at 100000 ms, a clock of 131500 ms
                        // gives 31 and clears it, while 130900 ms gives 30 and keeps waiting.
                        if (throttleSeconds <= 0) {
                            throttled = 0;
                        } else if ((SystemClock.elapsedRealtime() - throttleStartTime) / 1000L > throttleSeconds) {
                            throttleSeconds = 0;
                            throttled = 0;
                        } else {
                            throttled = 1;
                        }
                        if (throttled == 0) {
                            // Stored types are tried in the order 1, 0, 2; types 1 and 0 are
                            // posted, and the loop then waits in state 2 for the reply.
                            if (messageStore.hasMessage(1)) {
                                currentMessage = createMessage(1);
                                if (currentMessage != null) {
                                    sendMessage(currentMessage, 1);
                                    tracker.saveState();
                                    state = 2;
                                    continue;
                                }
                            }
                            if (messageStore.hasMessage(0)) {
                                currentMessage = createMessage(0);
                                if (currentMessage != null) {
                                    sendMessage(currentMessage, 0);
                                    tracker.saveState();
                                    state = 2;
                                    continue;
                                }
                            }
                            // Type 2 holds batch events; they are merged here and put back on the
                            // tracker's event queue rather than posted, and the loop stays in
                            // state 1.
                            if (messageStore.hasMessage(2)) {
                                currentMessage = createMessage(2);
                                if (currentMessage != null) {
                                    try {
                                        JSONArray events = currentMessage.content.getJSONArray("events");
                                        if (events.length() > 0) {
                                            int promoted = 0;
                                            for (int index = 0; index < events.length(); index++) {
                                                int eventType = ((JSONObject) events.get(index)).getInt("type");
                                                // batch_size wins over pointcut_batch_size; with
                                                // neither the size is 0, so the event is promoted at
                                                // once.
                                                JSONObject definition = tracker.eventDefinitions.getJSONObject("" + eventType);
                                                int batchSize = definition.has("batch_size") ? definition.getInt("batch_size")
                                                        : definition.has("pointcut_batch_size")
                                                        ? definition.getInt("pointcut_batch_size") : 0;
                                                // An event type counts as batching when any of its
                                                // params is marked batching; such params are summed
                                                // on merge and ignored when events are compared.
                                                JSONArray params = definition.getJSONArray("params");
                                                int paramCount = params.length();
                                                int paramIndex = 0;
                                                int hasBatchingParam;
                                                while (true) {
                                                    if (paramIndex >= paramCount) {
                                                        hasBatchingParam = 0;
                                                        break;
                                                    }
                                                    if (params.getJSONObject(paramIndex).has("batching")) {
                                                        hasBatchingParam = 1;
                                                        break;
                                                    }
                                                    paramIndex++;
                                                }
                                                int merging = 1;
                                                // Merge later events with equal non-batching params into this one
                                                // until the batch is full, then promote it to a normal event.
                                                mergeLoop: while (merging != 0) {
                                                    JSONObject data = ((JSONObject) events.get(index))
                                                            .getJSONObject("data");
                                                    // Merging goes on while flushBatches is off and the
                                                    // count is below the batch size. With size 3 and
                                                    // three events of one type whose param x is 5, 5 and
                                                    // 7, the first absorbs the second to reach count 2,
                                                    // then stops because 7 differs, and stays in the
                                                    // batch.
                                                    if (!tracker.flushBatches && data.getInt("count") < batchSize) {
                                                        for (int other = index + 1; other < events.length(); other++) {
                                                            if (((JSONObject) events.get(other)).getInt("type") == eventType) {
                                                                JSONObject otherData = ((JSONObject) events.get(other))
                                                                        .getJSONObject("data");
                                                                int compareIndex = 0;
                                                                while (true) {
                                                                    int sameParams;
                                                                    if (compareIndex < paramCount) {
                                                                        JSONObject param = params.getJSONObject(compareIndex);
                                                                        String name = param.getString("p");
                                                                        // Params marked batching are skipped in the
                                                                        // comparison; every other param must be equal for
                                                                        // two events to merge.
                                                                        if (param.has("batching")
                                                                                || otherData.get(name)
                                                                                .equals(data.get(name))) {
                                                                            compareIndex++;
                                                                            continue;
                                                                        }
                                                                        sameParams = 0;
                                                                    } else {
                                                                        sameParams = 1;
                                                                    }
                                                                    if (sameParams == 1) {
                                                                        // Counts add up and each batching param is summed,
                                                                        // so counts 1 and 2 with batching values 4 and 6
                                                                        // give count 3 and value 10. The absorbed event is
                                                                        // removed and the scan starts again from the first
                                                                        // later event.
                                                                        data.put("count",
                                                                                otherData.getInt("count")
                                                                                + data.getInt("count"));
                                                                        if (hasBatchingParam == 1) {
                                                                            for (int sumIndex = 0; sumIndex < paramCount; sumIndex++) {
                                                                                JSONObject param = params.getJSONObject(sumIndex);
                                                                                String name = param.getString("p");
                                                                                if (param.has("batching")) {
                                                                                    data.put(name,
                                                                                            otherData.getInt(name)
                                                                                            + data.getInt(name));
                                                                                }
                                                                            }
                                                                        }
                                                                        events = Logger.removeAt(events, other);
                                                                        merging = 1;
                                                                        continue mergeLoop;
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // No later event matched, so this event stays as a
                                                        // batch and the outer loop moves on.
                                                        merging = 0;
                                                        continue;
                                                    }
                                                    // A full or flushed event is promoted. With batching
                                                    // params its count moves to count_sb and count
                                                    // becomes 1; otherwise count_sb is 1 and count is
                                                    // kept.
                                                    if (hasBatchingParam != 0) {
                                                        data.put("count_sb", data.getInt("count"));
                                                        data.put("count", 1);
                                                    } else {
                                                        data.put("count_sb", 1);
                                                    }
                                                    // The promoted event is queued as type 0 with a
                                                    // fresh token, timestamps and connectivity, and the
                                                    // tracker state is saved right after.
                                                    QueuedEvent event = new QueuedEvent();
                                                    event.type = 0;
                                                    event.id = eventType;
                                                    event.json = (JSONObject) events.get(index);
                                                    event.json.put("token", "" + tracker.getToken());
                                                    long timestamp = Tracker.getTimestamp();
                                                    long localTimestamp = Tracker.getLocalTimestamp();
                                                    event.json.put("ts", timestamp);
                                                    event.json.put("ts_local", localTimestamp);
                                                    event.json.getJSONObject("data").put("connectivity", Tracker.getConnectivity());
                                                    tracker.eventQueue.add(event, false);
                                                    tracker.saveState();
                                                    Logger.debug("Promoted batch event " + eventType + " to normal events:"
                                                            + event.toString(), 1);
                                                    // index steps back so the event that shifted into
                                                    // this slot is checked next.
                                                    events = Logger.removeAt(events, index);
                                                    index--;
                                                    promoted = 1;
                                                    merging = 0;
                                                }
                                            }
                                            // Events left in the batch go back to the queue as
                                            // type 2, appended with the true flag; on the first
                                            // pass of this sender they are promoted instead, using
                                            // the same count and count_sb rules.
                                            for (int index = 0; index < events.length(); index++) {
                                                int eventType = ((JSONObject) events.get(index)).getInt("type");
                                                QueuedEvent event = new QueuedEvent();
                                                event.type = 2;
                                                event.id = eventType;
                                                if (!firstBatchSent) {
                                                    JSONArray params = tracker.eventDefinitions.getJSONObject("" + eventType)
                                                            .getJSONArray("params");
                                                    int paramCount = params.length();
                                                    int paramIndex = 0;
                                                    int hasBatchingParam;
                                                    while (true) {
                                                        if (paramIndex >= paramCount) {
                                                            hasBatchingParam = 0;
                                                            break;
                                                        }
                                                        if (params.getJSONObject(paramIndex).has("batching")) {
                                                            hasBatchingParam = 1;
                                                            break;
                                                        }
                                                        paramIndex++;
                                                    }
                                                    JSONObject data = ((JSONObject) events.get(index))
                                                            .getJSONObject("data");
                                                    if (hasBatchingParam != 0) {
                                                        data.put("count_sb", data.getInt("count"));
                                                        data.put("count", 1);
                                                    } else {
                                                        data.put("count_sb", 1);
                                                    }
                                                    event.type = 0;
                                                    event.json = (JSONObject) events.get(index);
                                                    event.json.put("token", "" + tracker.getToken());
                                                    long timestamp = Tracker.getTimestamp();
                                                    long localTimestamp = Tracker.getLocalTimestamp();
                                                    event.json.put("ts", timestamp);
                                                    event.json.put("ts_local", localTimestamp);
                                                    event.json.getJSONObject("data").put("connectivity", Tracker.getConnectivity());
                                                    tracker.eventQueue.add(event, false);
                                                    promoted = 1;
                                                    tracker.saveState();
                                                    Logger.debug("Promoted [first time] batch event " + eventType
                                                            + " to normal events:" + event.toString(), 1);
                                                } else {
                                                    event.json = (JSONObject) events.get(index);
                                                    tracker.eventQueue.add(event, true);
                                                    Logger.debug("Appended back batch event " + eventType + ":" + event.toString(), 1);
                                                }
                                            }
                                            // Set once a batch with events has been processed, so
                                            // the promote-everything pass happens at most once per
                                            // sender.
                                            firstBatchSent = true;
                                            // When anything was promoted, an extra QueuedEvent(0,
                                            // 3) is queued after the promoted events.
                                            if (promoted != 0) {
                                                QueuedEvent event = new QueuedEvent(0, 3);
                                                tracker.eventQueue.add(event, false);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                    // Runs after the try block, so the type-2 store is deleted
                                    // even when processing stopped with an exception; kept batch
                                    // events now live only in the event queue.
                                    messageStore.delete(2);
                                    tracker.saveState();
                                }
                            }
                        }
                    }
                    continue;
                case 2:
                    // State 2 only drives the pending request through update; the state leaves 2
                    // when onResponse sets it back.
                    if (serverConfigSender != null) {
                        serverConfigSender.update();
                    }
                    continue;
                default:
                    continue;
            }
        }
    }
}

/*
 * Keeps a cache of encrypted client configs and applies one of them to OfflineStore and
 * CrmManager. The singleton holds an index in configEntries of expiry, record name and etag, saved
 * as the encrypted "filesConfig" record, with each config body in its own record. initialize loads
 * a bundled default config, reads the index, drops expired entries, applies the first cached
 * config or the default, then may set up the player profile and send device info. refreshConfigs
 * downloads configs through the session and stores them with storeConfig. Both run on a
 * ConfigWorker started by startOperation, and their network calls block by polling.
 */
package com.solsatra.gllib.crm;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.hestia.HestiaGetClientConfigEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusSetDeviceInfoEndpoint;
import com.solsatra.gllib.federation.CredentialRequests;
import com.solsatra.gllib.federation.JanusService;
import com.solsatra.gllib.federation.PandoraService;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.render.RenderConfig;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class HestiaConfig {

    /**
     * refreshConfigs needs this to be non-null; initialize skips the profile step and
     * cleanExpiredConfigs uses the device clock when it is null.
     */
    public ServiceClient session;

    /**
     * Key handed to GLLib.encrypt and GLLib.decrypt for the index, each cached config and the
     * bundled default config.
     */
    public String cryptKey;
    /**
     * The "game" object of the last parsed config; it keeps its previous value when a config has
     * no such key.
     */
    public JSONObject gameConfig;

    /**
     * running stops startOperation from starting a second worker; ConfigWorker sets operationDone
     * when it ends and takeOperationResult clears it.
     */
    boolean running;
    boolean operationDone;
    int operation;
    /**
     * errorLog collects messages during one initialize or refreshConfigs call and is reset at the
     * start of each; hasError is set only for some of them, not for CrmManager load failures.
     */
    boolean hasError;
    String errorLog;
    /**
     * Set when request 0 of a refresh is stored, so refreshConfigs reapplies cached entry 0 at the
     * end.
     */
    boolean useCachedConfig;

    /**
     * Decrypted text of the bundled default config, or null if it could not be read or decrypted;
     * used when no cached config is available.
     */
    private String defaultConfig;

    /**
     * Cleared at the start of refreshConfigs and set again only by the outcome of request 0; while
     * false, getConfigCount returns -11.
     */
    public static boolean refreshAllowed = true;

    /**
     * Once true, loadFilesConfig skips reading storage, so the index is parsed from "filesConfig"
     * only once; a failed load leaves it false so the next call retries.
     */
    private static boolean localDataReady = false;
    /**
     * When false, storeConfig encrypts a config but neither lists nor writes it.
     */
    private static boolean cacheEnabled = true;
    /**
     * Status of the last decrypt, cache read or config request: 0 on success, negative codes for
     * local failures, the HTTP status for other responses; ConfigWorker also writes each
     * operation's return here.
     */
    public static int lastError;
    /**
     * Each element is a Vector of three Strings: expiry in seconds, record name, and etag (the
     * text "null" when none). Entry 0 is the one loadCachedConfig reads. Every HestiaConfig
     * constructor replaces it with an empty Vector.
     */
    public static Vector configEntries;

    /**
     * initUserProfile waits, polling every 10 ms, until setWorkerFinished has been called.
     */
    private static volatile boolean workerFinished = false;
    /**
     * Shared by parseExpiry and formatExpiry, which shift by the default zone's raw offset so the
     * two are inverses.
     */
    private SimpleDateFormat dateFormat;

    private static HestiaConfig instance = null;

    public static int getLastError() {
        return lastError;
    }

    public HestiaConfig() {
        this.defaultConfig = null;
        this.running = false;
        this.operationDone = false;
        this.useCachedConfig = false;
        configEntries = new Vector();
        this.cryptKey = null;
        this.gameConfig = new JSONObject();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.session = null;
    }

    /**
     * The first call creates the instance, which also replaces the static configEntries with an
     * empty Vector.
     */
    public static HestiaConfig getInstance() {
        if ( instance == null )
            instance = new HestiaConfig();

        return instance;
    }

    public static void setWorkerFinished() {
        workerFinished = true;
    }

    /**
     * params[0] selects the operation (0 initialize, 1 refresh), and the whole array goes to
     * ConfigWorker; returns false and starts nothing while an operation is still running.
     */
    public boolean startOperation(Object[] params) {
        if (!this.running) {
            this.running = true;
            this.operation = ((Integer) params[0]).intValue();
            new ConfigWorker(this, params).start();
            return true;
        }
        return false;
    }

    /**
     * Returns -1 until the worker ends, then the finished operation's code once, since
     * operationDone is cleared; the outcome itself is in lastError.
     */
    public final int takeOperationResult() {
        if (!this.operationDone) {
            return -1;
        }
        this.operationDone = false;
        return this.operation;
    }

    /**
     * Runs on the worker thread. It returns 0 in every path, and outcomes are reported only
     * through hasError, errorLog, lastError and PlayerProfile.getResult.
     */
    final int initialize(String defaultConfigPath, String language) {
        this.errorLog = "";
        this.hasError = false;
        byte[] json = null;

        boolean loadConfigFile = false;
        // If the resource cannot be read, loadConfigFile stays false and defaultConfig stays null.
        InputStream is = GLLib.openResource(defaultConfigPath);
        try {
            json = new byte[is.available()];
            is.read(json);
            is.close();
            loadConfigFile = true;
        } catch (Exception e) {
            GLLib.log("Error in read file default game config");
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }

        if (loadConfigFile) {
            // The bundled file has the same length, payload and checksum layout as cached records,
            // so it is opened with cryptKey through decryptConfig.
            byte[] jsonDec = decryptConfig(json, this.cryptKey);
            if (jsonDec == null) {
                this.hasError = true;
                this.errorLog += "Default config failed to decrypt,";
            } else {
                this.defaultConfig = new String(jsonDec);
            }
        }
        // -14 means the index record was missing, undecryptable or malformed; initialization goes
        // on with any entries parsed before the error.
        if (loadFilesConfig() == -14) {
            this.errorLog += "Could not init local data,";
        }
        // Runs after the index is loaded so that expired records are deleted before a config is
        // chosen; it applies the default config itself when no entries remain.
        cleanExpiredConfigs();

        String config = null;
        // getConfigCount gives -11 while refreshAllowed is false and 0 when the index could not be
        // loaded, so both lead to the default config below.
        int configCount = getConfigCount();
        if (configCount > 0) {
            config = loadCachedConfig();
        }
        // Fallback when the cached read gave null or there are no entries; without a default
        // config nothing is applied to OfflineStore or CrmManager.
        if (config == null || configCount <= 0) {
            if (this.defaultConfig != null) {
                this.errorLog += "Error getting a stored config, the CrmManager will not be Initialized and Offline Items and IAP will be using the default game config \n";
                parseGameConfig(this.defaultConfig);
                if (OfflineStore.getInstance().initialize(this.defaultConfig) != 0) {
                    this.errorLog += "Error initializing OfflineItems with the default game config,";
                    this.hasError = true;
                }
                if (CrmManager.getInstance().loadConfig(this.defaultConfig, false) != 0) {
                    this.errorLog += "\nCrmManager failed to initialize,";
                }
            }
        } else {
            // Cached path: OfflineStore gets the cached config and retries with the default one if
            // that fails, while CrmManager always loads the cached config.
            parseGameConfig(config);
            parseNewsfeeds(config);
            int retCode = OfflineStore.getInstance().initialize(config);
            if (retCode != 0) {
                this.errorLog += "OfflineItems failed to initialize with the cached game config, err: ";
                this.errorLog += retCode;
                this.errorLog += ",";
                if (this.defaultConfig != null) {
                    if (OfflineStore.getInstance().initialize(this.defaultConfig) != 0) {
                        this.errorLog += "Error initializing OfflineItems with the default game config,";
                        this.hasError = true;
                    } else {
                        this.errorLog += "OfflineItems initialized with the default game config\n";
                    }
                }
            } else {
                this.errorLog += "OfflineItems initialized with the cached game config,";
            }
            // Unlike the default path, CrmManager is reset first and loaded with true as its
            // second argument.
            CrmManager.getInstance().reset();
            if (CrmManager.getInstance().loadConfig(config, true) != 0) {
                this.errorLog += "\nCrmManager failed to initialize,";
            }
        }

        // Needs a session that holds a token. A registered profile is kept only if its stored
        // "credential" equals session.clientTag; otherwise all cached configs are removed, the
        // profile is rebuilt, and device info is sent.
        if (this.session != null && this.session.hasToken()) {
            PlayerProfile profile = PlayerProfile.getInstance();
            if (profile.registered) {
                JSONObject userProfileCredentials = new JSONObject();
                profile.getField("credential", userProfileCredentials);
                String userProfileCredential = null;
                try {
                    // If the profile has no credential string, this stays null and the comparison
                    // below fails, so the profile is rebuilt.
                    userProfileCredential = userProfileCredentials.getString("credential");
                } catch (JSONException e) {
                    GLLib.logException(e);
                }

                if (!this.session.clientTag.toString().equals(userProfileCredential)) {
                    // Index 0 deletes every cached config record; the now empty index record is
                    // deleted as well.
                    removeConfigsFrom(0);
                    PlayerProfile.reset();
                    // initUserProfile returns only after setWorkerFinished, so
                    // PlayerProfile.getResult is read after the profile operation.
                    initUserProfile(PlayerProfile.getInstance());
                    if (PlayerProfile.getResult() != 0) {
                        this.hasError = true;
                        this.errorLog += "UserProfile failed to initialize with error ";
                        this.errorLog += PlayerProfile.getResult();
                        this.errorLog += ",";
                    } else {
                        // Country falls back to AppContext.getDefaultCountry when unavailable or
                        // empty; a null or "0" carrier and a null or empty download code are sent
                        // as the text "NULL".
                        String country = !AppContext.isCountryUnavailable() ?
                            AppContext.getCountry() : null;

                        if (country == null || country.isEmpty()) {
                            country = AppContext.getDefaultCountry();
                        }

                        String model = AppContext.getDeviceName();
                        String carrierName = AppContext.getCarrierName();
                        if ((carrierName == null) || carrierName.equals("0")) {
                            carrierName = "NULL";
                        }
                        String downloadCode = AppContext.getDownloadCode();
                        if ((downloadCode == null) || downloadCode.equals("")) {
                            downloadCode = "NULL";
                        }
                        JanusService auth = this.session.getAuthService();
                        JanusSetDeviceInfoEndpoint endpoint = new JanusSetDeviceInfoEndpoint();
                        endpoint.language = language;
                        endpoint.carrier = carrierName;
                        endpoint.country = country;
                        endpoint.model = model;
                        endpoint.downloadCode = downloadCode;
                        RequestBase req = auth.setDeviceInfo(
                            endpoint, "hestiaSetDeviceInfo", null);
                        // Blocks until the device-info response arrives; the response is not
                        // inspected.
                        awaitResult(req);
                    }
                }
            } else {
                // Unregistered profile: it is created with this session and device info is sent as
                // in the mismatch case, but cached configs are kept.
                initUserProfile(profile);
                if (PlayerProfile.getResult() != 0) {
                    this.hasError = true;
                    this.errorLog += "UserProfile failed to initialize with error ";
                    this.errorLog += PlayerProfile.getResult();
                    this.errorLog += ",";
                } else {
                    String country = !AppContext.isCountryUnavailable() ?
                        AppContext.getCountry() : null;

                    if (country == null || country.isEmpty()) {
                        country = AppContext.getDefaultCountry();
                    }

                    String model = AppContext.getDeviceName();
                    String carrierName = AppContext.getCarrierName();
                    if ((carrierName == null) || carrierName.equals("0")) {
                        carrierName = "NULL";
                    }
                    String downloadCode = AppContext.getDownloadCode();
                    if ((downloadCode == null) || downloadCode.equals("")) {
                        downloadCode = "NULL";
                    }
                    JanusService auth = this.session.getAuthService();
                    JanusSetDeviceInfoEndpoint endpoint = new JanusSetDeviceInfoEndpoint();
                    endpoint.language = language;
                    endpoint.carrier = carrierName;
                    endpoint.country = country;
                    endpoint.model = model;
                    endpoint.downloadCode = downloadCode;
                    RequestBase req = auth.setDeviceInfo(
                        endpoint, "hestiaSetDeviceInfo", null);
                    awaitResult(req);
                }
            }
        }

        return 0;
    }

    /**
     * Parses the decrypted index, a run of "expiry;name;etag;" groups, into configEntries through
     * addConfigEntry. Example: "100;config100;null;200;config200;abc;" yields two entries. A group
     * missing its name or etag sets error -1 and stops, keeping the entries already added. Error
     * -7 means no record and -3 failed decryption. Returns 0 when already loaded or parsed
     * cleanly, and -14 otherwise.
     */
    final int loadFilesConfig() {
        int result = 0;
        if (!localDataReady) {
            byte[] encrypted = android.support.a.Utils.readFile("filesConfig");
            int error;
            if (encrypted == null) {
                error = -7;
            } else {
                byte[] decrypted = decryptConfig(encrypted, this.cryptKey);
                if (decrypted != null) {
                    error = 0;

                    String rest = new String(decrypted);
                    int sepIdx = rest.indexOf(";");
                    while (sepIdx >= 0) {
                        String crop = rest.substring(0, sepIdx);
                        rest = rest.substring(sepIdx + ";".length());

                        String expiry = crop;
                        sepIdx = rest.indexOf(";");
                        if (sepIdx < 0) {
                            error = -1;
                            break;
                        }
                        crop = rest.substring(0, sepIdx);
                        rest = rest.substring(sepIdx + ";".length());
                        String recordName = crop;

                        sepIdx = rest.indexOf(";");
                        if (sepIdx < 0) {
                            error = -1;
                            break;
                        }
                        crop = rest.substring(0, sepIdx);
                        rest = rest.substring(sepIdx + ";".length());
                        String etag = crop;
                        // Finds the end of the next group's expiry; text after the last ';' with
                        // no such end is ignored and the loop ends.
                        sepIdx = rest.indexOf(";");

                        Vector configEntry = new Vector();
                        configEntry.addElement(expiry);
                        configEntry.addElement(recordName);
                        configEntry.addElement(etag);
                        addConfigEntry(configEntry);
                    }
                } else {
                    error = -3;
                }
            }
            if (error != 0) {
                localDataReady = false;
                result = -14;
            } else {
                localDataReady = true;
            }
        }
        return result;
    }

    /**
     * Used when no cached entries remain. OfflineStore validates the default config, and
     * CrmManager is reset and reloaded with it. Returns 0 when there is no default config,
     * otherwise the CrmManager load code; an OfflineStore error only reaches hasError and
     * errorLog.
     */
    private int refreshWithDefaultConfig() {
        if (this.defaultConfig == null) {
            return 0;
        }
        parseGameConfig(this.defaultConfig);
        int err = OfflineStore.getInstance().validate(this.defaultConfig);
        if (err != 0) {
            this.hasError = true;
            this.errorLog += "Failed to refresh offline items with default config, error: ";
            this.errorLog += err;
        }
        CrmManager.getInstance().reset();
        err = CrmManager.getInstance().loadConfig(this.defaultConfig, true);
        if (err != 0) {
            this.errorLog += "Failed to refresh crm manager with default config, error: ";
            this.errorLog += err;
        }
        return err;
    }

    // Each entry is written as [expiry];[record name];[etag];
    private int saveConfigList() {
        // Rewrites the whole index in list order. Returns -2 if encryption fails, -6 if the write
        // throws, and -12 when the list is empty, in which case the record is deleted instead.
        int result = 0;

        String configString = "";
        for (int idx = 0; idx < configEntries.size(); idx++) {
            Vector configEntry = (Vector) configEntries.elementAt(idx);
            configString += configEntry.elementAt(0);
            configString += ";";
            configString += configEntry.elementAt(1);
            configString += ";";
            configString += configEntry.elementAt(2);
            configString += ";";
        }

        if (!configEntries.isEmpty()) {
            // getBytes and loadFilesConfig's new String both use the platform default charset.
            byte[] enc = encryptConfig(configString.getBytes(), this.cryptKey);
            if (enc == null) {
                result = -2;
            } else {
                try {
                    android.support.a.Utils.writeFile("filesConfig", enc);
                } catch (Exception e) {
                    result = -6;
                }
            }
        } else {
            try {
                android.support.a.Utils.deleteFile("filesConfig");
            } catch (javax.microedition.rms.RecordStoreException e) {
            }
            result = -12;
        }
        return result;
    }

    /**
     * Deletes every entry whose expiry is earlier than the current time in seconds, with its
     * record, then rewrites the index; if nothing remains, the default config is applied.
     */
    final void cleanExpiredConfigs() {

        // Seconds from the device clock. When a session with a Pandora service exists and the server
        // answers, the server timestamp is used instead.
        long expiryLimit = GLLib.getCurrentTimeMillis() / 1000L;

        if (this.session != null) {
            if (this.session.getPandoraService() != null) {
                RequestBase req = PandoraService.request(
                    this.session, "hestiaGetServerTimestamp", null);
                if (req != null) {
                    HttpResponse response = awaitResult(req);
                    if (response != null && !response.failed) {
                        // The server body is read as milliseconds and turned into seconds like the
                        // device clock.
                        expiryLimit = Long.parseLong(response.getText()) / 1000L;
                    }
                }
            }
        }

        int idx = 0;
        while (idx < configEntries.size()) {
            Vector configEntry = (Vector) configEntries.elementAt(idx);
            // Example: an entry with expiry "1000" and a limit of 1500 is removed, while one equal
            // to the limit is kept.
            if (Long.parseLong((String) configEntry.elementAt(0)) < expiryLimit) {
                try {
                    android.support.a.Utils.deleteFile((String) configEntry.elementAt(1));
                } catch (Exception e) {
                }
                configEntries.removeElementAt(idx);
                // Stepping back cancels the increment below, so the entry that shifted into idx is
                // checked next.
                idx--;
            }
            idx++;
        }

        // The index is saved even if nothing expired; with an empty list this deletes the record.
        saveConfigList();
        if (configEntries.size() == 0) {
            refreshWithDefaultConfig();
        }
    }

    /**
     * Returns -11 while refreshAllowed is false, 0 when the index cannot be loaded, otherwise the
     * number of entries; storage is read only on the first successful load.
     */
    public final int getConfigCount() {
        if (!refreshAllowed) {
            return -11;
        }
        if (loadFilesConfig() != 0) {
            return 0;
        }
        return configEntries.size();
    }

    /**
     * Reads and decrypts only entry 0's record, so the list must be non-empty. Returns null with
     * lastError -5 when the record is missing, or -3 for any decryption or checksum failure.
     */
    final String loadCachedConfig() {
        byte[] encrypted = android.support.a.Utils.readFile((String) ((Vector) configEntries.elementAt(0)).elementAt(1));
        String configData = null;
        if (encrypted == null) {
            lastError = -5;
        } else {
            byte[] jsonDec = decryptConfig(encrypted, this.cryptKey);
            if (jsonDec == null) {
                lastError = -3;
            } else {
                configData = new String(jsonDec);
            }
        }
        return configData;
    }

    /**
     * Returns -12 for null or "[]" text, 3 when the text is not JSON or has no "expiry", -2 when
     * encryption fails, -6 when the record write throws, and 0 otherwise.
     */
    final int storeConfig(String configString, String etag) {
        int result = 0;
        if (configString == null || configString.equals("[]")) {
            result = -12;
        } else {
            try {
                JSONObject config = new JSONObject(android.support.a.Utils.stripToJson(configString));
                Object expiry = config.get("expiry");

                if (expiry == null) {
                    GLLib.log("config invalid: missing expiry field");
                    result = 3;
                } else {
                    String expiryString;
                    // A JSON null expiry is handled like the text "null".
                    if (expiry != JSONObject.NULL) {
                        expiryString = (String)expiry;
                    } else {
                        expiryString = "null";
                    }

                    byte[] enc = encryptConfig(configString.getBytes(), this.cryptKey);
                    if (enc == null) {
                        result = -2;
                    } else if (cacheEnabled) {
                        long timestamp;
                        // Configs without expiry get a fixed far-future timestamp
                        if ((expiryString.length() <= 0) || expiryString.equals("null")) {
                            timestamp = 2145938400L;
                        } else {
                            // parseExpiry returns 0 for text it cannot parse, so such a config
                            // gets expiry 0 and the next cleanExpiredConfigs removes it.
                            timestamp = parseExpiry(expiryString);
                        }
                        // The record name comes from the expiry, so a config with the same expiry
                        // overwrites the same record, and addConfigEntry replaces its index entry
                        // in place.
                        String recordName = "config" + timestamp;
                        Vector configInfo = new Vector();
                        configInfo.addElement(String.valueOf(timestamp));
                        configInfo.addElement(recordName);
                        configInfo.addElement(etag);
                        addConfigEntry(configInfo);
                        // The index is saved before the config record is written.
                        saveConfigList();
                        try {
                            android.support.a.Utils.writeFile(recordName, enc);
                        } catch (Exception e) {
                            result = -6;
                        }
                    }
                }
            } catch (JSONException e) {
                GLLib.logException(e);
                result = 3;
            }
        }
        return result;
    }

    /**
     * Requests up to count configs one after another and stores each 200 response. Request 0 asks
     * for profile "myprofile"'s current config. Each later request asks for the config 150 seconds
     * past the previous entry's expiry, and stops at the far-future timestamp. Returns the code of
     * the last storeConfig call, or 0 if none ran.
     */
    static int refreshConfigs(int count) {
        HestiaConfig config = getInstance();
        config.hasError = false;
        config.errorLog = "";
        config.useCachedConfig = false;
        // Makes getConfigCount return -11 until request 0's outcome sets this again.
        refreshAllowed = false;
        config.loadFilesConfig();
        config.cleanExpiredConfigs();

        int result = 0;
        ServiceClient client = config.session;
        // The config service is created once and kept on the session for later refreshes.
        if (client.configService == null) {
            client.configService = new CredentialRequests(client);
        }
        CredentialRequests service = client.configService;
        for (int idx = 0; idx < count; idx++) {
            String localeString;
            // The entry's third field (the etag saved by storeConfig) is passed to withLocale; the
            // text "null" or a missing entry passes null.
            if (configEntries.size() > idx) {
                localeString = (String) ((Vector) configEntries.elementAt(idx)).elementAt(2);
                if (localeString.equals("null")) {
                    localeString = null;
                }
            } else {
                localeString = null;
            }

            HttpResponse resp;
            if (idx == 0) {
                HestiaGetClientConfigEndpoint endpoint = new HestiaGetClientConfigEndpoint();
                endpoint.profileName = "myprofile";
                resp = config.awaitResult(service.request(
                    endpoint.withLocale(localeString),
                    "hestiaRefreshConfig", null));
                if (resp != null && resp.statusCode == 200) {
                    lastError = 0;
                } else if (resp != null) {
                    lastError = resp.statusCode;
                } else {
                    lastError = -1;
                }
            } else if (configEntries.size() < idx) {
                idx--;
                count--;
                HestiaGetClientConfigEndpoint endpoint = new HestiaGetClientConfigEndpoint();
                endpoint.profileName = "myprofile";
                resp = config.awaitResult(service.request(
                    endpoint.withLocale(localeString),
                    "hestiaRefreshConfig", null));
                if (resp != null && resp.statusCode == 200) {
                    lastError = 0;
                } else if (resp != null) {
                    lastError = resp.statusCode;
                } else {
                    lastError = -1;
                }
            } else {
                // Request the config that follows the previous entry's expiry
                long startSecs = Long.parseLong((String) ((Vector) configEntries.elementAt(idx - 1)).elementAt(0));
                // This is storeConfig's timestamp for configs without expiry, so no later config
                // is requested.
                if (startSecs == 2145938400L) {
                    break;
                }
                // Example: a previous expiry of 1000 requests the config at 1150, formatted by
                // formatExpiry as date text ending in "Z".
                String expiry = config.formatExpiry(String.valueOf(startSecs + 150L));
                HestiaGetClientConfigEndpoint endpoint = new HestiaGetClientConfigEndpoint();
                endpoint.timestamp = expiry;
                resp = config.awaitResult(service.request(
                    endpoint.withLocale(localeString),
                    "hestiaRefreshConfig", null));
                if (resp != null && resp.statusCode == 200) {
                    lastError = 0;
                } else if (resp != null) {
                    lastError = resp.statusCode;
                } else {
                    lastError = -1;
                }
            }

            // At this point 0 means an HTTP 200, -1 means no response, and any other value is the
            // HTTP status.
            int error = lastError;
            // 304: the server has nothing newer; only request 0 reopens refreshAllowed, and the
            // cache is not reapplied.
            if (error == 304) {
                if (idx == 0) {
                    refreshAllowed = true;
                }
                config.useCachedConfig = false;
            } else if (error == 0) {
                // A stored etag means the entry at idx is being replaced, so it and every later
                // entry are deleted before the new body is stored.
                if (localeString != null && !localeString.equals("null")) {
                    config.removeConfigsFrom(idx);
                }
                // resp is non-null here, because lastError is 0 only for a 200 response.
                String etag = resp.etag;
                if (etag == null) {
                    etag = "null";
                }

                result = config.storeConfig(resp.getText(), etag);
                if (result != 0) {
                    config.hasError = true;
                    config.errorLog += "Config not stored";
                    config.useCachedConfig = false;
                    if (idx == 0) {
                        refreshAllowed = true;
                    }
                } else if (idx == 0) {
                    refreshAllowed = true;
                    config.useCachedConfig = true;
                }
            } else if (idx == 0) {
                config.hasError = true;
                config.errorLog += "Failed to download config, error: ";
                config.errorLog += error;
                config.useCachedConfig = false;
                refreshAllowed = true;
            }
        }

        if (!config.hasError) {
            GLLib.log("Configs Succesfully Refreshed");
        } else {
            GLLib.log("Config Refresh Failed");
        }

        // When request 0 was stored, cached entry 0 is validated by OfflineStore and reloaded into
        // CrmManager; a count of -11 skips this, and a count of 0 is logged as an error.
        if (config.useCachedConfig) {
            HestiaConfig instance = getInstance();
            int cfgCount = instance.getConfigCount();
            if (cfgCount != -11) {
                if (cfgCount == 0) {
                    instance.hasError = true;
                    instance.errorLog += "No cached config available";
                } else {
                    String loadedConfig = instance.loadCachedConfig();
                    if (loadedConfig != null) {
                        instance.parseGameConfig(loadedConfig);
                        instance.parseNewsfeeds(loadedConfig);
                        int error = OfflineStore.getInstance().validate(loadedConfig);
                        if (error != 0) {
                            instance.hasError = true;
                            instance.errorLog += "Failed to refresh offline items with cached config, error: ";
                            instance.errorLog += error;
                        }
                        CrmManager.getInstance().reset();
                        error = CrmManager.getInstance().loadConfig(loadedConfig, true);
                        if (error != 0) {
                            instance.errorLog += "Failed to refresh crm manager with cached config, error: ";
                            instance.errorLog += error;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes the records of entry idx and every later one, truncates the list and returns
     * saveConfigList's code, which is -12 when the list ends up empty.
     */
    final int removeConfigsFrom(int idx) {
        // Each removal shifts the next entry into idx
        while (idx < configEntries.size()) {
            Vector configEntry = (Vector) configEntries.elementAt(idx);
            try {
                android.support.a.Utils.deleteFile((String) configEntry.elementAt(1));
            } catch (Exception e) {
            }
            configEntries.removeElementAt(idx);
        }
        return saveConfigList();
    }

    /**
     * Returns null when there is no holder; otherwise the holder's response, which may itself be
     * null.
     */
    private HttpResponse awaitResult(RequestBase req) {
        ResponseHolder holder = awaitFuture(req);
        return holder != null ? holder.response : null;
    }

    /**
     * Blocks the calling thread, polling every 10 ms with no timeout; an interrupt is printed and
     * polling continues.
     */
    private static ResponseHolder awaitFuture(RequestBase req) {
        while (!req.hasResponse()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return req.getResponse();
    }

    /**
     * After GLLib.decrypt the buffer holds a 4-byte length N, N payload bytes, then checksum text.
     * The checksum is recomputed over the first N+4 bytes as ISO-8859-1 text and must equal the
     * trailing text. Example: N=10 in a 30-byte buffer leaves 16 checksum bytes. Returns the N
     * bytes, or null with lastError -3 (decrypt failed) or -4 (mismatch).
     */
    private static byte[] decryptConfig(byte[] jsonEnc, String key) {
        byte[] jsonDec;
        try {
            jsonDec = GLLib.decrypt(jsonEnc, key, true);
        } catch (Exception e) {
            lastError = -3;
            return null;
        }
        if (jsonDec == null) {
            lastError = -3;
            return null;
        }
        // payloadBuf receives the trailing checksum bytes, and suffixBuf the length-prefixed data.
        int payloadLen = GLLib.readInt(jsonDec, 0);
        byte[] payloadBuf = new byte[((jsonDec.length - payloadLen) - 4)];

        GLLib.readBytes(jsonDec, payloadLen + 4, payloadBuf);
        String payload;
        try {
            payload = new String(payloadBuf, "ISO-8859-1");
        } catch (Exception ex) {
            return null;
        }

        byte[] suffixBuf = new byte[(payloadLen + 4)];
        System.arraycopy(jsonDec, 0, suffixBuf, 0, suffixBuf.length);
        // GLLib's checksum is reset, fed the length-prefixed bytes and then read, the same
        // sequence encryptConfig uses to write it.
        GLLib.resetChecksum();
        try {
            GLLib.updateChecksum(new String(suffixBuf, "ISO-8859-1"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String suffix = GLLib.getChecksum();

        if (!payload.equals(suffix)) {
            lastError = -4;
            return null;
        }

        byte[] ret = new byte[payloadLen];
        // Skips the 4-byte length and copies the N payload bytes.
        GLLib.readBytes(suffixBuf, 4, ret);
        lastError = 0;
        return ret;
    }

    /**
     * Builds the layout decryptConfig expects: length N, the N bytes, then the checksum text of
     * those first N+4 bytes, and encrypts it. Example: 10 input bytes with a 16-byte checksum make
     * a 30-byte buffer before encryption. Returns null if encoding or encryption fails.
     */
    private static byte[] encryptConfig(byte[] jsonDec, String key) {
        int sourceLen = jsonDec.length;

        byte[] prefixBuf = new byte[(4 + sourceLen)];
        GLLib.writeInt(prefixBuf, 0, sourceLen);
        GLLib.writeBytes(prefixBuf, 4, jsonDec);
        GLLib.resetChecksum();
        try {
            GLLib.updateChecksum(new String(prefixBuf, "ISO-8859-1"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            GLLib.log(e.toString());
            return null;
        }
        byte[] suffixBuf;
        String checksum = GLLib.getChecksum();
        try {
            suffixBuf = checksum.getBytes("ISO-8859-1");
        } catch (Exception e) {
            return null;
        }

        byte[] dataBuf = new byte[(4 + sourceLen + suffixBuf.length)];
        GLLib.writeInt(dataBuf, 0, sourceLen);
        GLLib.writeBytes(dataBuf, 4, jsonDec);
        GLLib.writeBytes(dataBuf, 4 + sourceLen, suffixBuf);

        byte[] encBuf = null;
        try {
            encBuf = GLLib.encrypt(dataBuf, key, true);
        } catch (Exception e) {
            GLLib.log("Hestia encrypt config fail");
        }
        return encBuf;
    }

    /**
     * When notifications are on, gives the profile the session and a key (the singleton's
     * cryptKey, or this one when that is null) and starts its operation 0. Either way it then
     * blocks until setWorkerFinished has been called.
     */
    private void initUserProfile(PlayerProfile pPlayerProfile) {
        ServiceClient signin = this.session;
        String key = this.cryptKey;
        if (RenderConfig.useNotifications) {
            pPlayerProfile.gameService = signin;
            Object[] profileParams = {Integer.valueOf(0)};

            String privKey = HestiaConfig.getInstance().cryptKey;
            if (privKey == null) {
                pPlayerProfile.key = key;
            } else {
                pPlayerProfile.key = privKey;
            }

            pPlayerProfile.startOperation(profileParams);
        }

        while (!workerFinished) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries are keyed by expiry text: a matching expiry is replaced at the same position,
     * otherwise the entry is appended.
     */
    private static void addConfigEntry(Vector configEntry) {
        String configExpiry = (String) configEntry.elementAt(0);
        for (int i = 0; i < configEntries.size(); i++) {
            Vector storedConfig = (Vector) configEntries.elementAt(i);
            if (configExpiry.equals((String) storedConfig.elementAt(0))) {

                configEntries.setElementAt(configEntry, i);
                return;
            }
        }
        configEntries.addElement(configEntry);
    }

    /**
     * stripToJson is applied first; the previous gameConfig stays when the input is null, not
     * valid JSON, or has no "game" key.
     */
    final void parseGameConfig(String configJson) {
        try {
            if (configJson != null) {
                JSONObject config = new JSONObject(android.support.a.Utils.stripToJson(configJson));
                if (config.has("game") == true) {
                    this.gameConfig = config.getJSONObject("game");
                }
            }
        } catch (JSONException e) {
            GLLib.logException(e);
        }
    }

    final void parseNewsfeeds(String configJson) {
        try {
            // Parses the raw text without stripToJson; invalid JSON is caught and ignored.
            JSONObject config = new JSONObject(configJson);
            if (config.has("newsfeeds") == true) {
                config.getJSONArray("newsfeeds");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Parses in the default zone and adds that zone's raw offset, in seconds; with a raw offset of
     * +3600000 ms the result is 3600 more than the parsed instant's epoch seconds. Returns 0 on a
     * parse failure.
     */
    private long parseExpiry(String expire) {
        Date expireDate;
        try {
            expireDate = this.dateFormat.parse(expire);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
        long gmtTime = expireDate.getTime();
        return (gmtTime + ((long) TimeZone.getDefault().getRawOffset())) / 1000L;
    }

    public String formatExpiry(String expire) {
        // Subtracts the same raw offset parseExpiry adds, so a value from parseExpiry formats back
        // to the same text with "Z" appended.
        long expireTime = (Long.parseLong(expire) * 1000L) - ((long) TimeZone.getDefault().getRawOffset());
        Date expireDate = new Date(expireTime);
        return this.dateFormat.format(expireDate) + "Z";
    }
}

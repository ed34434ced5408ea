/*
 * Loads a CRM configuration JSON into a static list of Builder actions ordered by priority and a
 * map of FatigueGroup definitions keyed by group name, then evaluates those actions and routes
 * each triggered one by its numeric type. loadConfig must run first: it fills the definitions,
 * then the actions, then restores saved state through loadState, and only then sets the static
 * initialized flag that most entry points check. While actions load, popup-related keys are
 * gathered in seenKeys, written to a small record and handed on as download requests.
 * processPendingPopups evaluates every action and sends the triggered ones to dispatch, the single
 * exit: type 15 goes to the tracking SDK and every other type goes to GLLib.crmListener. saveState
 * and loadState persist action and fatigue-group state between runs, and reset saves before
 * clearing.
 */
package com.solsatra.gllib.crm;

import android.util.Pair;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.mercury.MercuryReceiveSecureBundleEndpoint;
import com.solsatra.gllib.endpoint.mercury.MercuryReceiveSecureGiftEndpoint;
import com.solsatra.gllib.federation.SocialRequests;
import com.solsatra.sdk.bridge.CrmBridge;
import com.solsatra.services.reporting.ErrorReporter;
import com.solsatra.sdk.tracking.TrackingSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances made with the public constructor still share the static actions list, initialized flag
 * and lastActionSummary with the one that getInstance returns.
 */
public final class CrmManager
{
    /**
     * initialized and actions are static and shared by every instance, while seenKeys, storedKeys
     * and definitions belong to each instance.
     */
    public static boolean initialized = false;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CrmManager instance = null;
    /**
     * Kept in ascending priority order by loadActions. loadConfig clears it before refilling it,
     * and reset clears it only after saveState has written it out.
     */
    public static Vector<Builder> actions = new Vector<Builder>();


    private static int codeFirst  = 182344;
    private static int codeSecond = 182346;
    private static int codeThird  = 182345;


    /**
     * Record name used by saveStoredKeys and loadStoredKeys; the stored shape is
     * {"data":[{"json":key},...]}.
     */
    private static String popupFileName = "CRMPopup";
    /**
     * Static, so it outlives reset and new instances. loadConfig compares each new tag summary
     * with it to decide whether to send the 51852 tracking event again.
     */
    private static String lastActionSummary = "";


    /**
     * When false, addSeenKey, saveStoredKeys, loadStoredKeys and requestPopupDownloads skip their
     * work and return 0 or nothing.
     */
    private boolean persistEnabled = true;


    /**
     * parseConfig sets all three flags to false at its start, then turns each one on only from an
     * enabled value in the config.
     */
    public boolean geolocationEnabled = false;
    public boolean trackInstalledApps = false;
    private boolean trackAdsFlow = false;


    /**
     * Popup keys the loaded actions refer to, with no duplicates and in first-seen order. After
     * loadActions, this list becomes the new storedKeys and the list of downloads requested.
     */
    public Vector seenKeys;
    /**
     * Holds the keys read from the popupFileName record until loadActions replaces them with a
     * copy of seenKeys.
     */
    private Vector storedKeys;


    /**
     * loadActions recomputes both flags; an action of type 20 sets hasPurchaseAction, and type 21
     * or 22 sets hasResourceAction. loadConfig pushes both to CrmBridge.
     */
    private boolean hasPurchaseAction = false;
    private boolean hasResourceAction = false;


    /**
     * Rebuilt on every loadConfig; its JSON text is what CrmBridge.setAdsTags receives.
     */
    private JSONArray adsTags;
    /**
     * The config's tags, sorted without regard to case and joined with ", ". saveState writes it
     * under tagsKey.
     */
    private String actionSummary;

    /**
     * Keyed by FatigueGroup.groupName. loadDefinitions fills it, loadActions links actions to its
     * entries by name, and loadState loads saved impressions into the matching entries.
     */
    private Map<String, FatigueGroup> definitions;

    private Vector disabledEvents;
    /**
     * Chooses the deliveryType for type 10 and type 12 endpoint requests: PENDING_TRANSACTIONS
     * selects pendingTransactionsKey, and any other value selects profileInventoryKey.
     */
    private StorageKind inventoryMode = StorageKind.PROFILE_INVENTORY;


    private boolean loadedFlag = false;
    private boolean savedFlag = false;
    /**
     * Rebuilt on each processPendingPopups call. Each pair holds the type read from triggeredType
     * and the JSON returned by evaluate, in the priority order of actions.
     */
    public Vector<Pair<Integer, JSONObject>>  pendingPopups;
    public Toggle triggered;
    public Counter triggeredType;




    /**
     * Record name shared by saveState and loadState for tags, per-action state and fatigue groups.
     */
    private static String actionDataFileName = "CRMActionData";


    /**
     * Creates only the per-instance collections. The static actions list and initialized flag are
     * left alone, so a new instance sees whatever an earlier load put there.
     */
    public CrmManager()
    {
        pendingPopups = new Vector<Pair<Integer, JSONObject>> ();
        triggered = new Toggle();
        triggeredType = new Counter();

        seenKeys = new Vector();
        storedKeys = new Vector();
        definitions = new HashMap<String, FatigueGroup>();
        disabledEvents = new Vector();

        this.inventoryMode = StorageKind.PROFILE_INVENTORY;

    }


    /**
     * Does nothing unless initialized. saveState runs first, while actions and definitions are
     * still filled, because clearing them first would write empty arrays over the saved state.
     * Setting initialized to false afterwards lets loadConfig run again.
     */
    public final void reset()
    {
        if ( initialized )
        {
            saveState();
            actions.clear();
            seenKeys.clear();
            storedKeys.clear();
            definitions.clear();
            initialized = false;
        }
    }


    /**
     * Returns false and sends nothing until loadConfig has succeeded. Otherwise it forwards data
     * unchanged to dispatch as type 6, which stamps crmActionTypeKey 6 into data and calls the CRM
     * listener.
     */
    private boolean dispatchAction6(JSONObject data) {
        if (!initialized)
        {
            return false;
        }
        JSONObject action = new JSONObject();

        try {
            action.put(JsonKeys.actionTypeKey, 6);
            action.put(JsonKeys.dataKey, data);
        }
        catch (JSONException e) {}

        dispatch(6, true, data);




        return true;
    }






    /**
     * Sends two events for one triggered type 9 action. First it builds a type 51855 record
     * through dispatch(15) from fields of data, copying itemKey into rewardNameKey and quantityKey
     * into rewardAmountKey. Then it hands data itself to the listener as type 9.
     */
    private boolean dispatchAction9WithDetails(JSONObject data)
    {
        if (!initialized)
        {
            return false;
        }
        JSONObject action = new JSONObject();

        try {
            action.put(JsonKeys.actionTypeKey, 9);
            action.put(JsonKeys.dataKey, data);
        }
        catch (JSONException e) {}

        JSONObject combined = new JSONObject();
        try {
            combined.put(JsonKeys.typeKey, 51855);
            JSONObject payload = new JSONObject();
            payload.put(JsonKeys.pointcutIdKey, data.optString(JsonKeys.pointcutIdKey));
            payload.put(JsonKeys.campaignIdKey, data.optString(JsonKeys.campaignIdKey));
            payload.put(JsonKeys.rewardNameKey, data.optString(JsonKeys.itemKey));
            payload.put(JsonKeys.rewardAmountKey, data.optString(JsonKeys.quantityKey));
            payload.put(JsonKeys.pointcutArgumentsKey, data.optString(JsonKeys.pointcutArgumentsKey));
            payload.put(JsonKeys.descriptionKey, data.optString(JsonKeys.descriptionKey));
            payload.put(JsonKeys.bundleStringKey, data.optString(JsonKeys.bundleStringKey));
            combined.put(JsonKeys.dataKey, payload);
            // sendToGlot needs typeKey and dataKey at the top level, which is why the payload is
            // nested under dataKey here.
            dispatch(15, true, combined);
        }
        catch (Exception e) {}


        // Runs even when building the tracking record threw, because that exception is swallowed
        // above.
        dispatch(9, true, data);


        return true;
    }

    /**
     * Follows the same two-step pattern as type 9, except that the reward name is the literal
     * "bundle" with amount 1. The other fields are copied from data, and the listener then
     * receives data as type 11.
     */
    private boolean dispatchAction11WithBundle(JSONObject data)
    {
        if (!initialized)
        {
            return false;
        }
        JSONObject action = new JSONObject();

        try {
            action.put(JsonKeys.actionTypeKey, 11);
            action.put(JsonKeys.dataKey, data);
        }
        catch (JSONException e) {}

        JSONObject combined = new JSONObject();
        try {
            combined.put(JsonKeys.typeKey, 51855);
            JSONObject payload = new JSONObject();
            payload.put(JsonKeys.pointcutIdKey, data.optString(JsonKeys.pointcutIdKey));
            payload.put(JsonKeys.campaignIdKey, data.optString(JsonKeys.campaignIdKey));
            payload.put(JsonKeys.rewardNameKey, "bundle");
            payload.put(JsonKeys.rewardAmountKey, 1);
            payload.put(JsonKeys.pointcutArgumentsKey, data.optString(JsonKeys.pointcutArgumentsKey));
            payload.put(JsonKeys.bundleStringKey, data.optString(JsonKeys.bundleStringKey));
            payload.put(JsonKeys.descriptionKey, data.optString(JsonKeys.descriptionKey));
            combined.put(JsonKeys.dataKey, payload);
            dispatch(15, true, combined);
        }
        catch (Exception e) {}

        dispatch(11, true, data);


        return true;
    }




    /**
     * Same gate and forwarding as dispatchAction6, using type 7.
     */
    private boolean dispatchAction7(JSONObject data)
    {
        if (!initialized)
        {
            return false;
        }
        JSONObject action = new JSONObject();

        try {
            action.put(JsonKeys.actionTypeKey, 7);
            action.put(JsonKeys.dataKey, data);
        }
        catch (JSONException e) {}

        dispatch(7, true, data);




        return true;
    }




    /**
     * Does not check initialized. Because dispatch sends type 15 straight to sendToGlot, a_Data
     * must carry its own typeKey and dataKey, or sendToGlot returns false.
     */
    private boolean dispatchAction15(JSONObject a_Data)
    {
        JSONObject tmp = new JSONObject();
        try { tmp.put(JsonKeys.actionTypeKey, 15); } catch (JSONException e) {}
        try { tmp.put(JsonKeys.dataKey, a_Data); } catch (JSONException e) {}

        dispatch(15, true, a_Data);
        return true;
    }


    /**
     * Builds the shared instance on the first call; every later call returns that same object.
     */
    public static CrmManager getInstance()
    {
        if (instance == null)
            instance = new CrmManager();
        return instance;
    }


    public static int getVersion()
    {
        return 0;
    }


    /**
     * Writes storedKeys in the shape loadStoredKeys reads back. Returns 0 on success, when
     * persistence is off or when there are no keys (an empty list writes nothing). Returns -32 if
     * building or writing throws, which includes a non-String element failing its cast.
     */
    private int saveStoredKeys()
    {
        if (persistEnabled)
        {
            if (storedKeys.size() <= 0) {
                return 0;
            }
            try
            {
                JSONObject root = new JSONObject();

                JSONObject[] entries = new JSONObject[storedKeys.size()];
                for (int i = 0; i < storedKeys.size(); i++)
                {
                    entries[i] = new JSONObject();
                    entries[i].put("json", (String)storedKeys.elementAt(i));
                }
                root.put("data", entries);
                byte[] bytes = root.toString().getBytes();
                android.support.a.Utils.writeFile(popupFileName, bytes);
            }
            catch (Exception e)
            {
                return -32;
            }
        }
        return 0;
    }


    /**
     * Appends the "json" string of each entry in the record to storedKeys. Returns -33 for a
     * missing file or invalid JSON, and 0 when persistence is off, when "data" is absent or when
     * getObjectArray throws (that exception is swallowed and nothing is added).
     */
    private int loadStoredKeys()
    {
        if (persistEnabled)
        {

            byte[] bytes = android.support.a.Utils.readFile(popupFileName);
            if (bytes == null)
            {
                return -33;
            }

            try
            {
                String text = new String(bytes);
                text = android.support.a.Utils.stripToJson(text);
                JSONObject jsonObj = new JSONObject(text);

                if ( ! jsonObj.has("data") ) {
                    return 0;
                }

                JSONObject[] objArray = null;
                try { objArray = android.support.a.Utils.getObjectArray(jsonObj, "data"); } catch (Exception e) {}

                if (objArray != null)
                {
                    for (int i = 0; i < objArray.length; i++)
                    {
                        // If an entry lacks "json", get throws and the method returns -33, but
                        // entries read before it are already in storedKeys.
                        String jsonStr = (String)objArray[i].get("json");

                        // Loaded keys are appended, so callers clear storedKeys first; loadConfig
                        // does this.
                        storedKeys.addElement(jsonStr);
                    }
                }
                return 0;
            }
            catch (JSONException e)
            {
                return -33;
            }
        }
        return 0;
    }


    private int touchEntries(Vector entryList)
    {
        if (persistEnabled)
        {
            for (int i = 0; i < entryList.size(); i++)
            {
                entryList.elementAt(i);
            }
        }
        return 0;
    }


    /**
     * Adds one FatigueGroup per object, keyed by its groupName, so a later entry with the same
     * name replaces an earlier one. Returns -34 for a null array, a null element or an entry that
     * did not parse; entries added before the failing one stay in definitions.
     */
    private int loadDefinitions(JSONObject[] objList)
    {
        if (objList == null) {
            return -34;
        }
        if (objList != null)
        {
            for (JSONObject item : objList)
            {
                if (item == null) {
                    return -34;
                }
                FatigueGroup entry = new FatigueGroup(item);
                if (!entry.parsed) {
                    return -34;
                }
                definitions.put(entry.groupName, entry);
            }
        }
        return 0;
    }


    /**
     * Parses each non-null object into a Builder, links it to its fatigue group, inserts it into
     * the static actions list by priority and records the popup keys it refers to. Afterwards it
     * reconciles storedKeys with seenKeys, writes them out and returns the result of
     * requestPopupDownloads. Returns -34 for a null array.
     */
    private int loadActions(JSONObject[] actions)
    {
        if (actions == null) {
            return -34;
        }

        // Recomputed from scratch, so the flags describe only this batch of actions.
        hasPurchaseAction = false;
        hasResourceAction = false;


        for (int i = 0; i < actions.length; i++)
        {
            // Null elements are skipped here, whereas loadDefinitions fails on them.
            if (actions[i] == null) continue;

            Builder action = new Builder();
            int errCode = action.parse(actions[i]);


            // isEmpty is called on fatigueGroupName without a null check. An empty name, or a name
            // not found in definitions, leaves fatigueGroup as parse left it.
            if (!action.fatigueGroupName.isEmpty())
            {
                String groupName = action.fatigueGroupName;
                if (definitions.containsKey(groupName))
                {
                    FatigueGroup dest = definitions.get(groupName);
                    if (dest.groupName.equals(action.fatigueGroupName)) {
                        action.fatigueGroup = dest;
                    }
                }
            }
            // A parse error stops the load at this action before it is inserted. Actions taken
            // from earlier elements remain in the list, seenKeys keeps their keys, and storedKeys
            // is not rewritten.
            if (errCode != 0)
            {
                return errCode;
            }


            // keep the action list sorted by priority
            int j;
            for (j = 0; j < CrmManager.actions.size(); j++)
            {
                // Inserting before the first strictly greater priority keeps ties in parse order.
                // With priorities [1, 3, 3], a new 3 finds no greater entry and is appended, while
                // a new 2 is inserted at index 1.
                if (CrmManager.actions.elementAt(j).priority > action.priority)
                {
                    CrmManager.actions.add(j, action);
                    break;
                }
            }
            if (j == CrmManager.actions.size()) {
                CrmManager.actions.addElement(action);
            }


            // For type 19, the redirect content counts as a popup key only when the redirect type
            // equals popupKey, ignoring case. If redirectTypeKey is missing, nothing is added; if
            // only redirectContentKey is missing, an empty key can be added.
            if ((action.actionType == 19) && (action.actionData != null))
            {
                String redirectType = "";
                String redirectContent = "";
                try
                {
                    redirectType = action.actionData.getString(JsonKeys.redirectTypeKey);
                    redirectContent = action.actionData.getString(JsonKeys.redirectContentKey);
                }
                catch (JSONException e) {}
                if (redirectType.equalsIgnoreCase(JsonKeys.popupKey)) {
                    addSeenKey(redirectContent);
                }
            }


            // For type 6, the popupIdKey value is recorded. If the key is missing, the swallowed
            // JSONException leaves popupId empty and that empty string is recorded.
            if (action.actionType == 6) {
                String popupId = "";
                try { popupId = action.actionData.getString(JsonKeys.popupIdKey); } catch (JSONException e) {}
                addSeenKey(popupId);
            }
            else if (action.actionType == 20)
            {
                hasPurchaseAction = true;
            }
            else if ((action.actionType == 21) || (action.actionType == 22))
            {
                hasResourceAction = true;
            }

            // Checked apart from the chain above, so a type 7 action also records its tagsKey
            // string as a seen key.
            if (action.actionType == 7) {
                String tags = "";
                try { tags = action.actionData.getString(JsonKeys.tagsKey); } catch (JSONException e) {}
                addSeenKey(tags);
            }
        }

        Vector droppedKeys = new Vector();
        // loadConfig has just cleared storedKeys, so after this call it holds exactly what the
        // record contained.
        loadStoredKeys();

        boolean isSeenKey = false;
        // Collects stored keys that no loaded action refers to any more. For example, stored [a,
        // b] and seen [b, c] give droppedKeys [a].
        for (int i = 0; i < storedKeys.size(); i++)
        {

            String keyStr = (String)storedKeys.elementAt(i);
            isSeenKey = false;
            for (int j = 0; j < seenKeys.size(); j++)
            {
                if (keyStr.equals((String)seenKeys.elementAt(j))) isSeenKey = true;
            }
            if (!isSeenKey) {
                droppedKeys.addElement(keyStr);
            }
        }
        touchEntries(droppedKeys);
        // The record is rewritten to exactly the current seen keys in first-seen order; with the
        // example above it becomes [b, c].
        storedKeys = new Vector(seenKeys);
        saveStoredKeys();
        // Downloads are requested for every seen key, including keys that were already stored.
        return requestPopupDownloads(seenKeys);
    }


    public static boolean isInitialized()
    {
        return initialized;
    }


    public static boolean checkConnectivity(boolean wifiOnly)
    {
        if (wifiOnly) return CrmBridge.isWifiConnected();
        return CrmBridge.isConnected();
    }


    /**
     * Splits the comma-joined list from requestPopupDownloads and calls
     * ErrorReporter.requestDownload once per piece, always returning 0. An empty piece between two
     * commas, as in "a,,b", also becomes a request, while String.split drops trailing empty
     * pieces.
     */
    private static int requestDownloads(String popupList)
    {
        String[] popups = popupList.split(",");

        for (int i = 0; i < popups.length; i++)
        {
            JSONObject request = new JSONObject();
            try
            {
                request.put(JsonKeys.downloadRequestForIdKey, popups[i]);
            }
            catch (JSONException e) {}


            ErrorReporter.getInstance().requestDownload(popups[i]);
        }
        return 0;
    }




    /**
     * Logs id and returns ErrorReporter.isAvailable(id); isPopupAvailable reports this same
     * result.
     */
    public static boolean isOfflineWsAvailable(String id)
    {
        GLLib.log("Call function: IsOfflineWSAvailable. Param: " + id);
        JSONObject request = new JSONObject();
        try
        {
            request.put(JsonKeys.isAvailableRequestForIdKey, id);
        }
        catch (JSONException e) {}

        ErrorReporter.getInstance();
        return ErrorReporter.isAvailable(id);
    }


    /**
     * Appends key unless an equal string is already present, so seenKeys stays free of duplicates
     * in first-seen order. The check is a linear scan over all stored keys.
     */
    private void addSeenKey(String key)
    {
        if (persistEnabled)
        {
            boolean found = false;
            for (int i = 0; i < seenKeys.size(); i++)
            {
                if (((String)seenKeys.elementAt(i)).equals(key)) found = true;
            }
            if (!found) {
                seenKeys.addElement(key);
            }
        }
    }


    /**
     * Only logs data and returns 0. Types 20, 21 and 22 call it before dispatching.
     */
    private static int logEventViaGlot(JSONObject data)
    {
        GLLib.log("Call function: LogEventViaGLOT. Param: " + data.toString());


        return 0;
    }


    /**
     * Sends a {type, data} object to TrackingSdk.trackEvent and picks the argument list by type.
     * For 51852 it sends campaignListKey as a single string; for 51855 and 221908 it sends
     * fixed-order arrays of fields from data. Returns false when TrackingSdk is absent or cannot
     * load, or when type, data or (for 51852) campaignListKey is missing. Other types and JSON
     * errors still return true.
     */
    private static boolean sendToGlot(JSONObject action)
    {
        GLLib.log("Call function: GlotWrapperCallback. Param: " + action.toString());
        try
        {
            if (TrackingSdk.getInstance() == null)
            {
                GLLib.log("TrackingManager.GetManager(): null");
                return false;
            }
        }
        catch (NoClassDefFoundError ncd)
        {
            GLLib.log(ncd.toString());
            GLLib.log("Call function: GlotWrapperCallback: Please enable GLOTv3 feature in Java-Android Wrapper(SET USE_GLOT3=1).");
            return false;
        }

        if (!action.has(JsonKeys.typeKey)) {
            return false;
        }
        try
        {
            int actionType = action.getInt("type");

            if (!action.has(JsonKeys.dataKey)) {
                return false;
            }
            JSONObject data = action.getJSONObject(JsonKeys.dataKey);
            switch (actionType)
            {
                case 51852:
                    if (data.has(JsonKeys.campaignListKey))
                    {
                        if (TrackingSdk.getInstance() != null) {
                            TrackingSdk.trackEvent(actionType, new String[] {data.getString(JsonKeys.campaignListKey)});
                        }
                    }
                    else {
                        return false;
                    }
                    break;
                case 51855:
                    if (TrackingSdk.getInstance() != null)
                    {
                        String bundle = data.optString(JsonKeys.bundleStringKey);
                        // trackEvent receives these fields in a fixed order: campaign id,
                        // description, bundle (or "N/A" when empty), pointcut arguments, pointcut
                        // id, reward amount as an Integer and reward name.
                        TrackingSdk.trackEvent(actionType, new Object[] { data
                                .optString(JsonKeys.campaignIdKey), data
                                .optString(JsonKeys.descriptionKey),

                                bundle == null || bundle.isEmpty() ? "N/A" : bundle, data
                                .optString(JsonKeys.pointcutArgumentsKey), data
                                .optString(JsonKeys.pointcutIdKey), Integer.valueOf(data.optInt(JsonKeys.rewardAmountKey)), data
                                .optString(JsonKeys.rewardNameKey) });
                    }
                    break;
                case 221908:
                    if (TrackingSdk.getInstance() != null)
                    {
                        String bundle = data.optString(JsonKeys.bundleStringKey);
                        // Uses the same opening fields, then mercury action and error, with
                        // quantity and item in place of the reward fields. mercuryErrorKey is read
                        // with optString, so the 0 that type 12 and type 10 put there arrives as
                        // "0", and "N/A" arrives unchanged.
                        TrackingSdk.trackEvent(actionType, new Object[] { data
                                .optString(JsonKeys.campaignIdKey), data
                                .optString(JsonKeys.descriptionKey),

                                bundle == null || bundle.isEmpty() ? "N/A" : bundle, Integer.valueOf(data.optInt(JsonKeys.mercuryActionKey)), data
                                .optString(JsonKeys.mercuryErrorKey), data
                                .optString(JsonKeys.pointcutArgumentsKey), data
                                .optString(JsonKeys.pointcutIdKey), Integer.valueOf(data.optInt(JsonKeys.quantityKey)), data
                                .optString(JsonKeys.itemKey) });
                    }
                    break;
            }
        }
        catch (JSONException e)
        {
            GLLib.logException(e);
        }
        return true;
    }


    /**
     * Every section and flag it reads is optional. A section present with the wrong JSON type
     * throws JSONException, which loadConfig turns into -44 before initialized is set.
     */
    private int parseConfig(JSONObject data)
            throws JSONException
    {
        geolocationEnabled = false;
        trackInstalledApps = false;
        trackAdsFlow = false;

        if (data.has(JsonKeys.trackingKey))
        {
            JSONObject tracking = data.getJSONObject(JsonKeys.trackingKey);
            if (tracking.has(JsonKeys.browserHistoryKey))
            {
                JSONObject fl = tracking.getJSONObject(JsonKeys.browserHistoryKey);
                if (fl.has(JsonKeys.enabledKey)) fl.getBoolean(JsonKeys.enabledKey);
            }
            if (tracking.has(JsonKeys.installedAppsKey))
            {
                JSONObject ia = tracking.getJSONObject(JsonKeys.installedAppsKey);
                if (ia.has(JsonKeys.enabledKey)) {
                    trackInstalledApps = ia.getBoolean(JsonKeys.enabledKey);
                }
            }

            if (tracking.has(JsonKeys.trackAdsFlowKey))
            {
                JSONObject ads = tracking.getJSONObject(JsonKeys.trackAdsFlowKey);
                if (ads.has(JsonKeys.enabledKey)) {
                    trackAdsFlow = ads.getBoolean(JsonKeys.enabledKey);
                }
            }

            if (tracking.has(JsonKeys.disabledEventsKey))
            {
                disabledEvents.clear();
                if ((tracking.has(JsonKeys.disabledEventsKey)) && (android.support.a.Utils.optBoolean(tracking, JsonKeys.disabledEventsKey))) {
                    try
                    {
                        JSONArray sets = tracking.getJSONArray(JsonKeys.disabledEventsKey);
                        for (int i = 0; i < sets.length(); i++) {
                            disabledEvents.addElement(new Integer(sets.getString(i)));
                        }
                    }
                    catch (JSONException e) {}
                }
            }
        }

        if (data.has(JsonKeys.gameKey))
        {
            JSONObject game = data.getJSONObject(JsonKeys.gameKey);
            if (game.has(JsonKeys.geolocationKey))
            {
                JSONObject geo = game.getJSONObject(JsonKeys.geolocationKey);
                if (geo.has(JsonKeys.enabledKey)) {
                    geolocationEnabled = geo.getBoolean(JsonKeys.enabledKey);
                }
            }
        }

        return 0;
    }


    /**
     * Calls ErrorReporter.showPopup with the popupIdKey value and the full a_Data, and returns its
     * status. If anything throws, the method logs and returns 0, or returns the status already
     * received when the exception comes after showPopup.
     */
    public static int launchAction(JSONObject a_Data)
    {
        JSONObject tmp = new JSONObject();
        int cmdStatus = 0;
        try
        {
            tmp.put(JsonKeys.requestShowPopupKey, a_Data.optString(JsonKeys.popupIdKey));

            cmdStatus = ErrorReporter.getInstance().showPopup(a_Data.optString(JsonKeys.popupIdKey), a_Data);

            JSONObject tmp2 = new JSONObject();
            tmp2.put(JsonKeys.requestShowPopupCompletedKey, a_Data.optString(JsonKeys.popupIdKey));
            tmp2.put(JsonKeys.requestReturnedCompletedKey, cmdStatus);
        }
        catch (Exception e)
        {
            GLLib.log("launch");
        }
        return cmdStatus;
    }


    /**
     * Same gate and forwarding as dispatchAction6, using type 13.
     */
    private boolean dispatchAction13(JSONObject data)
    {
        if (!initialized)
        {
            return false;
        }
        JSONObject action = new JSONObject();

        try
        {
            action.put(JsonKeys.actionTypeKey, 13);
            action.put(JsonKeys.dataKey, data);
        }
        catch (JSONException e) {}


        dispatch(13, true, data);


        return true;
    }






    /**
     * Writes one object to actionDataFileName with actionSummary under tagsKey, each action's
     * toJson under dataKey (null results are skipped) and each group's toJson under
     * fatigueGroupsKey. While actionSummary is null, JSONObject.put removes tagsKey rather than
     * failing. Only a failure in getBytes or writeFile returns -32.
     */
    public final int saveState()
    {
        int err = 0;
        JSONObject data = new JSONObject();

        try { data.put(JsonKeys.tagsKey, actionSummary); } catch (JSONException e) {}
        JSONArray actionArray = new JSONArray();

        for (int i = 0; i < actions.size(); i++)
        {
            JSONObject element = actions.elementAt(i).toJson();
            if (element != null)
            {
                actionArray.put(element);
            }
        }
        try {
            data.put(JsonKeys.dataKey, actionArray);
        } catch (JSONException e) {
        }
        JSONArray fatigueGroupArray = new JSONArray();

        for (Map.Entry<String, FatigueGroup> entry : definitions.entrySet()) {
            fatigueGroupArray.put(entry.getValue().toJson());
        }
        try {
            data.put(JsonKeys.fatigueGroupsKey, fatigueGroupArray);
        }
        catch (JSONException e) {}
        try
        {
            byte[] rawData = data.toString().getBytes();
            android.support.a.Utils.writeFile(actionDataFileName, rawData);
        }
        catch (Exception e)
        {
            err = -32;
        }
        return err;
    }


    /**
     * Applies the record saveState writes to the actions and definitions already loaded; it never
     * creates new ones. Returns -33 for a missing file or a JSON error.
     */
    public int loadState()
    {
        byte[] packet = android.support.a.Utils.readFile(actionDataFileName);


        if (packet == null)
        {
            return -33;
        }

        try
        {
            String text = new String(packet);
            text = android.support.a.Utils.stripToJson(text);
            JSONObject jsonObj = new JSONObject(text);

            if (jsonObj.has(JsonKeys.dataKey))
            {
                JSONArray dataArray = null;
                try { dataArray = jsonObj.getJSONArray(JsonKeys.dataKey); } catch (Exception e) {}
                if (dataArray != null)
                {
                    // Every saved entry is offered to every action through restoreState, in saved
                    // order; for example, 3 actions and 5 saved entries make 15 calls.
                    for (int i = 0; i < actions.size(); i++)
                    {
                        Builder action = actions.elementAt(i);
                        for (int j = 0; j < dataArray.length(); j++)
                        {
                            JSONObject object = dataArray.getJSONObject(j);
                            action.restoreState(object);
                        }
                        actions.set(i, action);
                    }
                }
            }


            if (jsonObj.has(JsonKeys.fatigueGroupsKey))
            {
                JSONArray groups = null;
                try { groups = jsonObj.getJSONArray(JsonKeys.fatigueGroupsKey); } catch (Exception e) {}

                for (int i = 0; i < groups.length(); i++)
                {
                    JSONObject savedGroup = groups.getJSONObject(i);
                    String groupName = savedGroup.getString(JsonKeys.groupNameKey);
                    // Saved groups whose name is not in definitions are skipped, so groups missing
                    // from the current config are not brought back. Matching groups load their
                    // impressions into the existing object.
                    if (definitions.containsKey(groupName))
                    {
                        FatigueGroup dest = definitions.get(groupName);
                        dest.loadImpressions(savedGroup);
                        definitions.put(groupName, dest);
                    }
                }
            }


        }
        catch (JSONException e)
        {
            // A JSON error partway through returns -33, but actions and groups restored before it
            // keep their new state.
            GLLib.logException(e);
            return -33;
        }
        return 0;
    }






    /**
     * Works in two passes. First every action is evaluated and the triggered ones are queued in
     * priority order; then the queue is dispatched by type. Builder.beginEvaluation runs once
     * before any evaluate, and queued types that have no case in the switch are dropped without
     * notice.
     */
    public void processPendingPopups()
    {

        pendingPopups.clear();
        Builder.beginEvaluation();
        int i;
        for (i = 0; i < actions.size(); i++)
        {
            // Evaluation stops once initialized turns false, for example after reset. Pairs
            // already queued still go through the switch, where only some cases check initialized
            // again.
            if (!initialized) break;

            // Cleared before each evaluate, because only a triggered action sets it.
            // triggeredType.count is read afterwards as that action's type.
            triggered.enabled = false;

            JSONObject action = actions.elementAt(i).evaluate(triggeredType, triggered);

            if (triggered.enabled)
            {
                pendingPopups.add(new Pair(Integer.valueOf(triggeredType.count), action));
            }
        }


        for (i = 0; i < pendingPopups.size(); i++)
        {
            int actionType = ((Integer)((Pair)pendingPopups.get(i)).first).intValue();
            JSONObject data = (JSONObject)((Pair)pendingPopups.get(i)).second;


            switch (actionType)
            {
                case 6:
                    dispatchAction6(data);
                    break;
                case 14:
                    // Types 14 and 19 dispatch directly, without the initialized check that the
                    // dispatchAction helpers make.
                    dispatch(14, true, data);
                    break;
                case 19:

                    JSONObject tmp1 = new JSONObject();
                    try
                    {
                        tmp1.put(JsonKeys.actionTypeKey, 19);
                        tmp1.put(JsonKeys.dataKey, data);
                    }
                    catch (JSONException e) {}


                    dispatch(19, true, data);
                    break;
                case 9:
                    dispatchAction9WithDetails(data);
                    break;
                // Type 12 first sends a 221908 tracking event with mercury action 221909 and error
                // 0, and forces itemKey and quantityKey to "bundle" and 1. These puts change data
                // in place, so the listener and the callback later see the added fields too.
                case 12:
                    JSONObject tmp4 = new JSONObject();
                    try
                    {
                        tmp4.put(JsonKeys.actionTypeKey, 12);
                        tmp4.put(JsonKeys.dataKey, data);
                    }
                    catch (JSONException e) {}
                    JSONObject event12 = new JSONObject();
                    try
                    {
                        event12.put(JsonKeys.typeKey, 221908);
                        data.put(JsonKeys.mercuryActionKey, 221909);
                        data.put(JsonKeys.mercuryErrorKey, 0);
                        data.put(JsonKeys.itemKey, "bundle");
                        data.put(JsonKeys.quantityKey, 1);
                        event12.put(JsonKeys.dataKey, data);
                        dispatch(15, true, event12);
                    }
                    catch (Exception e) {}
                    String campaignId12 = data.optString(JsonKeys.campaignIdKey);
                    String bundleString = data.optString(JsonKeys.bundleStringKey);
                    // When offline, data gets error_code 408, mercury action 221911 and error
                    // "N/A", and a second 221908 event is sent. The listener then receives type 12
                    // with success false, and break skips the endpoint request. If any put throws,
                    // the catch falls through to the online path.
                    if (!AppContext.isOnline())
                    {
                        try
                        {
                            data.put("error_code", 408);
                            data.put("error_message", "N/A");
                            event12.put(JsonKeys.typeKey, 221908);
                            data.put(JsonKeys.mercuryActionKey, 221911);
                            data.put(JsonKeys.mercuryErrorKey, "N/A");
                            event12.put(JsonKeys.dataKey, data);
                            dispatch(15, true, event12);

                            dispatch(12, false, data);
                            break;
                        }
                        catch (Exception e) {}
                    }

                    String deliveryType;

                    // The delivery type string is also what gets stored as the endpoint's
                    // deliveryType below.
                    if (this.inventoryMode == StorageKind.PENDING_TRANSACTIONS) {
                        deliveryType = JsonKeys.pendingTransactionsKey;
                    }
                    else {
                        deliveryType = JsonKeys.profileInventoryKey;
                    }
                    // The bundle endpoint request goes through the gift service of HestiaConfig's
                    // session. BundleCallback receives this manager and the same data object for
                    // the reply.
                    SocialRequests mercury12 = HestiaConfig.getInstance().session.getGiftService();
                    MercuryReceiveSecureBundleEndpoint bundleEndpoint = new MercuryReceiveSecureBundleEndpoint(bundleString);
                    bundleEndpoint.pointcutActionId = campaignId12;
                    if (!"profile_inventory".equals(deliveryType)) {
                        "pending_transactions".equals(deliveryType);
                    }
                    GLLib.getInstance();
                    bundleEndpoint.deliveryType = deliveryType;
                    mercury12.request(bundleEndpoint, "", new BundleCallback(this, data));


                    break;
                case 11:
                    dispatchAction11WithBundle(data);
                    break;
                case 7:
                    dispatchAction7(data);
                    break;
                case 21:
                    logEventViaGlot(data);
                    dispatch(21, true, data);
                    break;
                case 22:
                    logEventViaGlot(data);
                    dispatch(22, true, data);
                    break;
                case 20:
                    logEventViaGlot(data);
                    dispatch(20, true, data);
                    break;
                // Type 10 has the same shape as type 12 but keeps item and quantity from data and
                // sends them to MercuryReceiveSecureGiftEndpoint. quantity is passed as the string
                // form of optInt, so a missing quantity becomes "0".
                case 10:
                    JSONObject tmp10 = new JSONObject();
                    try
                    {
                        tmp10.put(JsonKeys.actionTypeKey, 10);
                        tmp10.put(JsonKeys.dataKey, data);
                    }
                    catch (JSONException e) {}
                    JSONObject event10 = new JSONObject();
                    try
                    {
                        event10.put(JsonKeys.typeKey, 221908);
                        data.put(JsonKeys.mercuryActionKey, 221909);
                        data.put(JsonKeys.mercuryErrorKey, 0);
                        event10.put(JsonKeys.dataKey, data);
                        dispatch(15, true, event10);
                    }
                    catch (Exception e) {}
                    String itemKey = data.optString(JsonKeys.itemKey);
                    String quantityKey = String.valueOf(data.optInt(JsonKeys.quantityKey));
                    String campaignId10 = data.optString(JsonKeys.campaignIdKey);
                    String deliveryType10;
                    // Offline handling matches type 12: the error fields are set, a second
                    // tracking event is sent, the listener receives type 10 with success false,
                    // and the request is skipped.
                    if (!AppContext.isOnline())
                    {
                        try
                        {
                            data.put("error_code", 408);
                            data.put("error_message", "N/A");
                            event10.put(JsonKeys.typeKey, 221908);
                            data.put(JsonKeys.mercuryActionKey, 221911);
                            data.put(JsonKeys.mercuryErrorKey, "N/A");
                            event10.put(JsonKeys.dataKey, data);
                            dispatch(15, true, event10);

                            dispatch(10, false, data);
                            break;
                        }
                        catch (Exception e) {}
                    }


                    if (this.inventoryMode == StorageKind.PENDING_TRANSACTIONS) {
                        deliveryType10 = JsonKeys.pendingTransactionsKey;
                    }
                    else {
                        deliveryType10 = JsonKeys.profileInventoryKey;
                    }
                    SocialRequests mercury10 = HestiaConfig.getInstance().session.getGiftService();
                    MercuryReceiveSecureGiftEndpoint giftEndpoint = new MercuryReceiveSecureGiftEndpoint(itemKey, quantityKey);
                    giftEndpoint.pointcutActionId = campaignId10;
                    if (!"profile_inventory".equals(deliveryType10)) {
                        "pending_transactions".equals(deliveryType10);
                    }
                    GLLib.getInstance();
                    giftEndpoint.deliveryType = deliveryType10;
                    // SuccessCallback receives this manager and data, as BundleCallback does for
                    // type 12.
                    mercury10.request(giftEndpoint, "", new SuccessCallback(this, data));



                    break;
                case 13:
                    dispatchAction13(data);
                    break;
                // Routed to the tracking path, so the evaluated JSON for a type 15 action must
                // hold its own type and data keys.
                case 15:
                    dispatchAction15(data);
                    break;
                case 23:
                    // Among the cases that dispatch directly, only type 23 checks initialized
                    // again.
                    if (initialized) dispatch(23, true, data);
                    break;
            }

        }
    }


    /**
     * Code 15 sends a_Data to sendToGlot and ignores a_Success. Every other code is stamped into
     * a_Data under crmActionTypeKey, which changes the caller's object, before a_Success and
     * a_Data reach GLLib.crmListener.onCrmAction. A JSONException while stamping is logged and the
     * listener still runs.
     */
    final void dispatch(int a_ActionCode, boolean a_Success, JSONObject a_Data) {
        if (a_ActionCode == 15) {
            sendToGlot(a_Data);
        }
        else
        {
            JSONObject data = new JSONObject();
            try {
                data.put("action_type", a_ActionCode);
                data.put("data", a_Data);
                a_Data.put(JsonKeys.crmActionTypeKey, a_ActionCode);
            }
            catch (JSONException e) {
                GLLib.logException(e);
            }

            GLLib.crmListener.onCrmAction(a_Success, a_Data);
        }
    }


    /**
     * Refreshes Builder's clock even before initialization, then returns -47 if loadConfig has not
     * succeeded. Otherwise every action's handleEvent receives the event name, eventData and 0,
     * and the method returns 0 whatever the handlers return.
     */
    public int dispatchEvent(String event, JSONObject eventData, long param)
    {
        int errCode = 0;
        boolean match = false;
        long remaining = 0L;
        if (remaining == 0L) {
            Builder.refreshClock();
        }
        JSONObject json = new JSONObject();
        try
        {
            json.put(JsonKeys.locationKey, event);
            json.put(JsonKeys.dataKey, eventData);
        }
        catch (JSONException e) {}
        if (!initialized) {
            return -47;
        }

        for (int i = 0; i < actions.size(); i++)
        {
            if (actions.elementAt(i).handleEvent(event, eventData, 0L) == 0) {
                match = true;
            }
        }





        return errCode;
    }


    /**
     * Returns 0 when persistence is off or the list is empty; otherwise it returns the result of
     * requestDownloads. Every element is cast to String.
     */
    public int requestPopupDownloads(Vector popupList)
    {
        int errCode = 0;

        if (persistEnabled)
        {
            if (popupList.size() <= 0 ) return errCode;

            String popupIds = "";
            // Joins the keys with commas; for example, ["a", "b"] becomes "a,b". requestDownloads
            // splits on commas again, so a key that itself contains a comma becomes two download
            // requests.
            for (int i = 0; i < popupList.size(); i++)
            {
                String popup = (String)popupList.elementAt(i);
                if (popupIds == "") {
                    popupIds = popupIds + popup;
                }
                else
                {
                    popupIds = popupIds + ",";
                    popupIds = popupIds + popup;
                }
            }
            if (popupIds.length() > 0)
            {
                errCode = requestDownloads(popupIds);
            }
        }
        return errCode;
    }

    /**
     * True only when data has a string "popup_id" that isOfflineWsAvailable reports as available.
     * A missing or non-string popup_id gives false without that call.
     */
    public final boolean isPopupAvailable(JSONObject data)
    {
        boolean available = false;
        if (data.has("popup_id"))
        {
            if (android.support.a.Utils.isString(data, "popup_id"))
            {
                String popupId = null;
                try { popupId = data.getString("popup_id"); } catch (JSONException e) { GLLib.logException(e); }
                available = isOfflineWsAvailable(popupId);
            }
        }
        return available;
    }


    /**
     * Returns 0 at once when already initialized, so reset must run before a reload. Fatigue
     * groups load before pointcut actions so that loadActions can link to them, and loadState runs
     * after the actions exist. Returns -34 for an unreadable tags array, the code from loadActions
     * when it fails, and -44 for other JSON errors. In every failing case initialized stays false,
     * though lists filled earlier in the call keep their contents.
     */
    public final int loadConfig(String serializedData, boolean trackCampaignList)
    {
        int err = 0;

        if (initialized) {
            return 0;
        }

        // seenKeys is cleared so that keys from a previous config do not survive into the new
        // popup record.
        seenKeys.clear();
        storedKeys.clear();
        try
        {

            String stripped = android.support.a.Utils.stripToJson(serializedData);
            JSONObject jsonObj = new JSONObject(stripped);


            // The tracking section goes to TrackingSdk.setConfig only when TrackingSdk has an
            // instance; parseConfig reads the same section later.
            if (jsonObj.has(JsonKeys.trackingKey))
            {
                if (TrackingSdk.getInstance() != null) {
                    TrackingSdk.setConfig(jsonObj.getString(JsonKeys.trackingKey));
                }
            }


            if (jsonObj.has(JsonKeys.tagsKey))
            {
                String[] tagArray = null;
                // If getStringArray throws, the method returns -34 before any action is loaded.
                try { tagArray = android.support.a.Utils.getStringArray(jsonObj, JsonKeys.tagsKey); } catch (Exception e) { return -34; }

                if (tagArray.length > 0)
                {
                    // sort the tags case-insensitively before joining them
                    for (int i = 0; i < tagArray.length - 1; i++) {
                        for (int j = i + 1; j < tagArray.length; j++) {
                            if (tagArray[i].compareToIgnoreCase(tagArray[j]) > 0)
                            {
                                String tmp = tagArray[i];
                                tagArray[i] = tagArray[j];
                                tagArray[j] = tmp;
                            }
                        }
                    }
                    // For example, ["b", "A", "c"] sorts to [A, b, c] and joins to "A, b, c". An
                    // empty tag array leaves actionSummary as it was.
                    actionSummary = "";
                    for (int i = 0; i < tagArray.length; i++)
                    {
                        if (i != 0) {
                            actionSummary += ", ";
                        }
                        actionSummary += tagArray[i];
                    }
                    // The 51852 event is sent only when the summary differs from the last one
                    // recorded. lastActionSummary is static and updated here, so reloading the
                    // same tags sends nothing.
                    if (trackCampaignList)
                    {
                        String summary = actionSummary;
                        boolean summaryChanged = false;

                        if (lastActionSummary.equals(summary))
                        {
                            summaryChanged = false;
                        }
                        else
                        {
                            lastActionSummary = summary;
                            summaryChanged = true;
                        }
                        if (summaryChanged)
                        {
                            JSONObject jsonChild = new JSONObject();
                            jsonChild.put(JsonKeys.typeKey, 51852);
                            JSONObject jData = new JSONObject();
                            jData.put(JsonKeys.campaignListKey, actionSummary);
                            jsonChild.put(JsonKeys.dataKey, jData);

                            dispatch(15, true, jsonChild);
                        }
                    }
                }
            }


            // actions is cleared here and again before the pointcut actions load. definitions is
            // not cleared, so these groups are added to, or replace same-named, groups already
            // present.
            if (jsonObj.has(JsonKeys.fatigueGroupsKey))
            {
                actions.clear();
                JSONObject[] fatigueGroups = null;
                try { fatigueGroups = android.support.a.Utils.getObjectArray(jsonObj, JsonKeys.fatigueGroupsKey); }
                catch (Exception e) {}
                loadDefinitions(fatigueGroups);
            }

            if (jsonObj.has(JsonKeys.pointcutActionsKey))
            {
                try {
                    stripped = "{\"pointcut_definitions\":{ \"launch\":[{\"p\":\"first_time\"}, {\"p\":\"resumed\"}],\"pause\":[],\"enter_section\":[{\"p\":\"section\"}],\"purchase\":[{\"p\":\"item\"}, {\"p\":\"quantity\"}, {\"p\":\"store\"}],\"level_up\":[{\"p\":\"level\"}],\"start_mission\":[{\"p\":\"mission\"}],\"abort_mission\":[{\"p\":\"mission\"}],\"finish_mission\":[{\"p\":\"mission\"},{\"p\":\"success\"}],\"unlock_achievement\":[{\"p\":\"trophy\"},{\"p\":\"first_time\"}],\"resource_empty\":[{\"p\":\"item\"}]}}";
                    stripped = android.support.a.Utils.stripToJson(stripped);
                    new JSONObject(stripped);
                }
                catch (JSONException e) {
                    GLLib.logException(e);
                }

                actions.clear();
                JSONObject[] pointcutActions = null;
                try { pointcutActions = android.support.a.Utils.getObjectArray(jsonObj, JsonKeys.pointcutActionsKey); }
                catch (Exception e) {}

                // A failed action load returns before loadState, parseConfig and the CrmBridge
                // updates run.
                err = loadActions(pointcutActions);
                if (err != 0) { return err; }

                loadState();
            }


            // Runs whether or not pointcut actions were present; the flags it sets are pushed to
            // CrmBridge next.
            parseConfig(jsonObj);


            if (trackAdsFlow) {
                CrmBridge.setTrackAdsFlow(true);
            } else {
                CrmBridge.setTrackAdsFlow(false);
            }
            // These flags reflect the last loadActions run, so a config without pointcutActionsKey
            // pushes the earlier values again.
            if (hasPurchaseAction) {
                CrmBridge.setPurchaseActionsPresent(true);
            } else {
                CrmBridge.setPurchaseActionsPresent(false);
            }


            if (hasResourceAction) {
                CrmBridge.setResourceActionsPresent(true);
            } else {
                CrmBridge.setResourceActionsPresent(false);
            }


            // Starting from an empty array means a config without ads tags sends "[]" to
            // setAdsTags.
            adsTags = new JSONArray();
            if (jsonObj.has(JsonKeys.adsKey))
            {
                JSONObject ads = jsonObj.getJSONObject(JsonKeys.adsKey);
                if (ads.has(JsonKeys.tagsKey))
                {
                    adsTags = ads.getJSONArray(JsonKeys.tagsKey);
                }
            }



            CrmBridge.setAdsTags(adsTags.toString());

            // Set only after every step above has succeeded. reset, dispatchEvent,
            // processPendingPopups and the dispatchAction helpers depend on it.
            initialized = true;
        }
        catch (JSONException e)
        {
            GLLib.logException(e);
            return -44;
        }
        return 0;
    }
}

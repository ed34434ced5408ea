/*
 * Keeps a player's profile on a remote storage service, plus a local copy that is encrypted with
 * key and encoded to a string. Work runs on a background ProfileTask started through
 * startOperation. The static busy flag admits one job at a time. The task stores its code in
 * operationResult and sets resultReady, which takePendingResult consumes once. Each write (update,
 * merge, set field) filters the incoming JSON against the decoded local profile, sends a request,
 * polls until the response arrives, then calls refreshProfile to reload the saved copy.
 * getInstance, startOperation, getProfile, getField and takePendingResult return null, false or -1
 * when RenderConfig.useNotifications is off.
 */
package com.solsatra.gllib.crm;

import android.support.a.Utils;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.seshat.GetProfileRequest;
import com.solsatra.gllib.endpoint.seshat.SetProfileRequest;
import com.solsatra.gllib.federation.SeshatRequests;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.render.RenderConfig;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerProfile
{
    /**
     * Set true only by createProfile after refreshProfile returns 0; the update, merge, set-field
     * and read methods return -0x1C while it is false.
     */
    public boolean registered;
    /**
     * Key for the encryption in encodeProfile and decodeProfile; it is public so callers can
     * supply it, and the constructor leaves it null.
     */
    public String key;
    /**
     * Supplies the token check and the storage service; every network method here goes through it.
     */
    ServiceClient gameService;
    /**
     * Encrypted encoding of the template profile built by createProfile; mergeNew and mergeSaved
     * decode it as the type reference for allowed keys.
     */
    private String newProfile;
    /**
     * Encrypted encoding of the last copy fetched from the server, replaced after each successful
     * write. An empty string means no copy, which decodeProfile reports as -0x18.
     */
    private String savedProfile;

    /**
     * Static job state shared by startOperation, the ProfileTask thread and takePendingResult.
     * operation holds the code from data[0], operationResult holds the task's return code, busy
     * blocks a second start until the task ends, and resultReady marks a result that has not been
     * taken yet.
     */
    static int operation;
    static int operationResult;
    static boolean busy;
    static boolean resultReady;
    private static PlayerProfile instance;


    /**
     * Filters right in place against the template profile. Keys starting with an underscore pass
     * unchanged. Any other key passes only when the template has it and right's value class is
     * assignable from the template's value class. Example: with a template holding level=3 and
     * country="ca", right {"level":5,"country":7,"_x":"a"} keeps level and _x but drops country,
     * because Integer is not assignable from String. A template that cannot be decoded returns its
     * error code before any filtering.
     */
    private int mergeNew(JSONObject right)
    {
        int ret = 0;
        JSONObject left = new JSONObject();
        ret = decodeProfile(newProfile, left);
        if (ret != 0)
            return ret;
        JSONObject filtered = new JSONObject();
        String key = null;
        int length = right.length();
        JSONArray names = right.names();
        for (int i = 0; i < length; i++)
        {
            try
            {
                key = names.getString(i);
            } catch (JSONException e) { GLLib.logException(e);}

            try
            {
                // Checked inside the try because org.json's get throws when a key is missing; a
                // key absent from the template lands in the catch and is skipped.
                if (key == null) continue;
                if (key.indexOf("_") == 0) // if starts with underscore
                {
                    filtered.put(key, right.get(key));
                }
                else // we will force some sort of type consistency
                {
                    if (left.get(key) != null)
                    {
                        if (right.get(key).getClass().isAssignableFrom(left.get(key).getClass()))
                        {
                            // we won't allow changes in field type
                            filtered.put(key, right.get(key));
                        }
                    }
                }
            } catch (JSONException e) { GLLib.logException(e); }

        }
        // The filtered entries are then written into right through Utils.putAll, so right is what
        // the caller sends.
        Utils.putAll(right, filtered);
        return 0;
    }

    /**
     * Uses the same key filter as mergeNew, but filtered starts as the decoded saved profile. The
     * result is the saved profile overlaid with the allowed keys of right. The call fails with the
     * decode code when either the saved copy or the template is empty or cannot be decoded.
     */
    private int mergeSaved(JSONObject right)
    {
        int ret = 0;
        JSONObject filtered = new JSONObject();
        JSONObject left = new JSONObject();
        ret = decodeProfile(savedProfile, filtered);
        if(ret != 0)
            return ret;
        ret = decodeProfile(newProfile, left);
        if(ret != 0)
            return ret;
        String key = null;
        int length = right.length();
        JSONArray names = right.names();
        for(int i=0;i<length;i++)
        {
            try {
                key = names.getString(i);
            } catch (JSONException e) {GLLib.logException(e);}
            try
            {
                if (key == null) continue;
                if (key.indexOf("_") == 0) // if starts with underscore
                {
                    filtered.put(key, right.get(key));
                }
                else // we will force some sort of type consistency
                {
                    if (left.get(key) != null)
                    {
                        if (right.get(key).getClass().isAssignableFrom(left.get(key).getClass()))
                        {
                            // we won't allow changes in field type
                            filtered.put(key, right.get(key));
                        }
                    }
                }
            }
            catch (JSONException e) { GLLib.logException(e); }

        }
        Utils.putAll(right, filtered);
        return 0;
    }

    /**
     * Returns the last stored code with no flag checks; pair it with takePendingResult to know
     * which operation produced it.
     */
    public static int getResult()
    {
        return operationResult;
    }

    /**
     * Returns the finished operation's code once and clears resultReady, so a second call returns
     * -1 until another task ends. It also returns -1 while a task is running or when notifications
     * are off.
     */
    public static int takePendingResult()
    {
        int ret = -1;
        if (RenderConfig.useNotifications)
        {
            if (resultReady)
            {
                resultReady = false;
                ret = operation;
            }
        }
        return ret;
    }

    /**
     * Returns null when notifications are off, otherwise creates the shared instance on first use;
     * reset drops it so the next call builds a new, unregistered profile.
     */
    public static PlayerProfile getInstance()
    {
        PlayerProfile instance = null;
        if (RenderConfig.useNotifications)
        {
            if (PlayerProfile.instance == null)
            {
                PlayerProfile.instance = new PlayerProfile();
            }
            instance = PlayerProfile.instance;
        }

        return instance;
    }

    public PlayerProfile()
    {
        registered = false;
        key = null;
    }

    /**
     * When already registered it only signals the worker as finished and returns 0. Without a
     * token it returns -21 and runs no request. Otherwise it builds a fixed template, stores it
     * encrypted as newProfile, then refreshes from the server and sets registered on a 0 result.
     * HestiaConfig.setWorkerFinished is called on every path.
     */
    final int createProfile()
    {
        int ret = 0;

        if (registered)
        {
            HestiaConfig.setWorkerFinished();
        }
        else
        {
            if (!gameService.hasToken())
            {
                HestiaConfig.setWorkerFinished();
                return -21; // no token, the request was not run
            }

            // Cleared first so that, if the refresh returns a failed HTTP status, no copy from
            // before remains.
            savedProfile = "";

            // The values in this template act as type samples for the merge filters: level is an
            // Integer, so later writes of level must also be Integers, and country is a String.
            JSONObject emptyProfile = new JSONObject();
            try
            {
                emptyProfile.put("credential","gllive:myuser");
                emptyProfile.put("created","2012-01-10 13:37:17Z");
                emptyProfile.put("modified","2012-01-10 13:37:17Z");
                emptyProfile.put("last_session","2012-01-10 13:37:17Z");

                emptyProfile.put("total_spent",123);
                emptyProfile.put("total_spent_currency","eur");
                emptyProfile.put("last_purchase","2012-01-10 13:37:17Z");
                emptyProfile.put("adid","fsdfsfd");
                emptyProfile.put("operation","fasdfsdf");

                JSONObject[] validStores = new JSONObject[2];
                validStores[0] = new JSONObject();
                validStores[0].put("name","ios");
                validStores[0].put("currency", "usd");
                validStores[1] = new JSONObject();
                validStores[1].put("name","creditcard");
                validStores[1].put("currency", "pes");

                JSONObject[] devices = new JSONObject[1];
                devices[0] = new JSONObject();
                devices[0].put("id","id");
                devices[0].put("model","Samsung_GT-I9000");
                devices[0].put("carrier","WIFI Country Operation");
                devices[0].put("valid_stores", validStores);
                devices[0].put("download_code","12312313");

                emptyProfile.put("devices", devices);
                emptyProfile.put("level", 3);
                emptyProfile.put("xp", 1000);
                emptyProfile.put("total_playtime", 144);
                emptyProfile.put("country", "ca");
                emptyProfile.put("language","fr");
                emptyProfile.put("birthdate", "unspecified");
                emptyProfile.put("gender", "unspecified");
                emptyProfile.put("igp_code", "code");

                JSONObject inventory = new JSONObject();
                inventory.put("cash",123);
                inventory.put("coins",123);
                emptyProfile.put("inventory",inventory);
                JSONObject location = new JSONObject();
                location.put("lat",0.0);
                location.put("lon",0.0);
                emptyProfile.put("location",location);
            }
            catch (JSONException e) { GLLib.logException(e);}
            // Must be encoded before refreshProfile and any later merge, since the merge filters
            // decode newProfile as their reference.
            newProfile = encodeProfile(emptyProfile);
            ret = refreshProfile();

            if (ret == 0)
            {
                registered = true;
            }
            HestiaConfig.setWorkerFinished();
        }
        return ret;
    }

    /**
     * Fetches the profile with a GET. On a 404 it creates the profile by setting total_playtime to
     * the JSON text "0" and fetches again; any other failure returns the HTTP status code. A
     * non-empty body is parsed and stored encrypted as savedProfile. An empty body clears
     * savedProfile and returns -0x1E. A JSON parse error is logged while ret stays 0 and
     * savedProfile keeps its previous value.
     */
    final int refreshProfile()
    {
        int ret = 0;
        SeshatRequests seshat = gameService.getStorageService();
        GetProfileRequest gpr = new GetProfileRequest();
        RequestBase getProf = seshat.request(gpr,"stdRefreshGetProfile", null);
        HttpResponse hresp = awaitResult(getProf);
        String buffer = "";
        if (hresp.failed)
        {
            int statusCode = hresp.statusCode;
            if (statusCode == 404) // create default if it doesn't exist
            {
                // profile doesn't exist, create it.
                JSONObject d = new JSONObject();
                try
                {
                    d.put("total_playtime",0);
                    d.put("igp_code",GLLib.getConfigString("GAME-IGP-CODE"));
                }
                catch (JSONException e) { GLLib.logException(e); }
                // This request writes only the total_playtime field, which is enough to bring the
                // profile into existence before the second GET.
                SetProfileRequest spr = new SetProfileRequest("total_playtime");
                spr.objectJson = "0";
                RequestBase setReq = seshat.request(spr, "stdRefreshSetProfile", null);
                HttpResponse setHresp = awaitResult(setReq);
                if (setHresp.failed)
                {
                    return setHresp.statusCode;
                }
                else
                {
                    RequestBase getReq = seshat.request(new GetProfileRequest(),"stdRefreshGetProfile", null);
                    HttpResponse thirdResponse = awaitResult(getReq);
                    if (thirdResponse.failed)
                    {
                        return thirdResponse.statusCode;
                    }
                    else
                    {
                        buffer = thirdResponse.getText();
                    }
                }
            }
            else
            {
                return statusCode;
            }
        }
        else
        {
            buffer = hresp.getText();
        }

        if (buffer != null && buffer.length() > 0)
        {
            try
            {
                JSONObject profile = new JSONObject(Utils.stripToJson(buffer));
                savedProfile = encodeProfile(profile);
            } catch (JSONException e)
            {
                GLLib.logException(e);
            }

            String debug = System.getProperty("DebugMode");
            if (debug != null)
            {
                if (debug.equals("true"))
                {
                }
            }
        }
        else
        {
            savedProfile = "";
            ret = -0x1E; // empty response
        }

        return ret;
    }

    /**
     * Decodes the saved copy and drops keys starting with an underscore. If decoding fails,
     * decodeProfile adds nothing, so an empty object is returned. ProfileTask writes this result
     * back after deleting the remote profile.
     */
    final JSONObject getProfileData()
    {
        JSONObject decoded = new JSONObject();
        JSONObject filtered = new JSONObject();
        int count = 0;
        if (decodeProfile(savedProfile, decoded) == 0)
        {
            count = decoded.length();
            String key = null;
            JSONArray names = decoded.names();
            for (int i = 0; i < count; i++)
            {
                try
                {
                    key = names.getString(i);
                }
                catch (JSONException e) { GLLib.logException(e); }

                if (key == null)
                    continue;

                if (key.indexOf("_") != 0) // if does not start with underscore
                {
                    try
                    {
                        filtered.put(key, decoded.get(key));
                    }
                    catch (JSONException e) { GLLib.logException(e); }

                }
            }
            decoded = filtered;
        }

        return decoded;
    }

    /**
     * The JSON text's bytes are encrypted with key and then encoded to a string; decodeProfile
     * reverses both steps in the opposite order.
     */
    private String encodeProfile(JSONObject profile)
    {
        // encrypt, then encode to a string
        byte[] enc = GLLib.encrypt(profile.toString().getBytes(), key, true);
        return GLLib.encodeBytes(enc);
    }

    /**
     * Polls every 10 ms and returns only once hasResponse reports true; an interrupt is printed
     * and the polling continues, so the calling thread stays blocked until a response exists.
     */
    private static ResponseHolder waitDone(RequestBase req)
    {
        while (!req.hasResponse()) {
            try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        return req.getResponse();
    }

    final HttpResponse awaitResult(RequestBase request)
    {
        ResponseHolder ctx = waitDone(request);
        HttpResponse resp = ctx.response;
        return resp;
    }

    /**
     * Returns -0x18 for a null or empty string, or when the text cannot be decoded. Otherwise it
     * decrypts the bytes and copies the parsed JSON into o. A JSON parse error is logged and still
     * returns 0, leaving o unchanged.
     */
    private int decodeProfile(String stringProfile, JSONObject o)
    {
        if (stringProfile == null || "".equals(stringProfile))
            return -0x18;
        byte[] dec = null;
        try { dec = GLLib.decodeBytes(stringProfile); } catch (IOException e) { return -0x18; }
        dec = GLLib.decrypt(dec, key, true);
        try
        {
            JSONObject parsedObject = new JSONObject(Utils.stripToJson(new String(dec)));
            Utils.putAll(o, parsedObject);
        } catch (JSONException e) { GLLib.logException(e); }
        return 0;
    }

    /**
     * Runs mergeSaved, so data becomes the whole saved profile overlaid with its allowed changes.
     * That full object is sent with operation "set" and visibility {"*": fields}. A successful
     * response triggers refreshProfile, whose code becomes the result; a failed one returns the
     * HTTP status.
     */
    final int updateProfile(JSONObject data, String fields)
    {
        int ret = -0x1c;
        if (registered)
        {
            ret = mergeSaved(data);
            if (ret != 0)
                return ret;
            SeshatRequests seshat = new SeshatRequests(gameService);

            JSONObject visibility = new JSONObject();
            try
            {
                visibility.put("*",fields);
            } catch (JSONException e) { e.printStackTrace(); }

            SetProfileRequest setRequest = new SetProfileRequest();
            setRequest.objectJson = data.toString();
            setRequest.operation = "set";
            setRequest.visibility = visibility;

            RequestBase updProf = seshat.request(setRequest, "stdUpdateProfile" ,null);

            HttpResponse hresp = awaitResult(updProf);

            ret = !hresp.failed ? refreshProfile() : hresp.statusCode;
        }
        else
        {
            ret = -0x1C;
        }
        return ret;
    }

    /**
     * Only the instance reference is dropped; the static busy, operation and result fields keep
     * their values.
     */
    public static void reset()
    {
        instance = null;
    }

    /**
     * Unlike updateProfile, it filters data against the template only, so it sends just the
     * allowed keys with operation "merge". When fields is null no visibility object is attached.
     * On success the result is refreshProfile's code, otherwise the HTTP status.
     */
    final int mergeProfile(JSONObject data, String fields)
    {
        int ret = -0x1c; // profile error not registered
        if (registered)
        {
            mergeNew(data);

            SeshatRequests seshat = new SeshatRequests(gameService);

            JSONObject visibility = null;
            try
            {
                if (fields != null)
                {
                    visibility = new JSONObject();
                    visibility.put("*",fields);
                }
            }
            catch (JSONException e) { e.printStackTrace(); }

            SetProfileRequest setRequest = new SetProfileRequest();
            setRequest.objectJson = data.toString();
            setRequest.operation = "merge";
            setRequest.visibility = visibility;

            RequestBase updProf = seshat.request(setRequest, "stdMergeProfile", null);

            HttpResponse hresp = awaitResult(updProf);

            ret = !hresp.failed ? refreshProfile() : hresp.statusCode;
        }
        else
        {
            ret = -0x1C;
        }
        return ret;
    }

    /**
     * Uses only the first name that object.names() returns. That key is copied into temp and run
     * through mergeNew. The field is sent only when temp's value text still equals the original's;
     * otherwise, or on any JSON error, the result is -0x1F. An empty object gives -0x1D and an
     * unregistered profile -0x1C. The request targets that single field, with its value as JSON
     * text.
     */
    final int setProfileField(JSONObject object, String fields)
    {
        int ret = 0;
        if (registered)
        {
            if (object.length() > 0)
            {
                JSONArray names = object.names();
                String key = null;
                try
                {
                    key = names.getString(0);
                } catch (JSONException e) { GLLib.logException(e); };

                JSONObject temp = new JSONObject();
                try
                {
                    temp.put(key,object.get(key));
                    mergeNew(temp);
                    if (temp.get(key).toString().toString().compareTo(object.get(key).toString().toString()) == 0)
                    {
                        SeshatRequests seshat = new SeshatRequests(gameService);
                        
                        JSONObject visibility = new JSONObject();
                        try
                        {
                            visibility.put("*",fields);
                        } catch (JSONException e) { e.printStackTrace(); }
                        
                        SetProfileRequest setRequest = new SetProfileRequest(key);
                        setRequest.objectJson = temp.get(key).toString();
                        setRequest.operation = "set";
                        setRequest.visibility = visibility;
                        
                        RequestBase setFieldProf = seshat.request(setRequest, "stdSetProfileField", null);
                        
                        HttpResponse hresp = awaitResult(setFieldProf);
                        
                        ret = !hresp.failed ? refreshProfile() : hresp.statusCode;
                    }
                    else
                    {
                        ret = -0x1f; //that field is not allowed
                    }
                }
                catch (JSONException e)
                {
                    GLLib.logException(e);
                    ret = -0x1f;
                }
            }
            else
            {
                ret = -0x1d;
            }
        }
        else
        {
            ret = -0x1c; // not registered
        }
        return ret;
    }

    /**
     * Copies the full decoded saved profile into jo, underscore keys included, unlike
     * getProfileData; an empty or undecodable copy returns the decode code.
     */
    public final int getProfile(JSONObject jo)
    {
        if (RenderConfig.useNotifications)
        {
            if (registered)
            {
                return decodeProfile(savedProfile, jo);
            }
            return -0x1c; // profile error not registered
        }

        return -1;
    }

    /**
     * data[0] must be an Integer operation code that ProfileTask interprets (0 to 6). Codes 4 to 6
     * also need a JSONObject in data[1] and a String in data[2]. Returns true when a task was
     * started, and false while another task is busy or when notifications are off.
     */
    public boolean startOperation(Object[] data)
    {
        boolean ret = false;
        boolean enabled = true;
        if (RenderConfig.useNotifications)
        {
            if (!busy)
            {
                busy = true;
                operation = (Integer)data[0];
                new ProfileTask(this, data).start();
                ret = enabled;
            }
        }
        return ret;
    }

    /**
     * Copies one field of the decoded saved copy into retrieved. org.json's get throws for a
     * missing field, so that case reaches the catch and returns -0x1B. A decode failure returns
     * the decode code, and an unregistered profile -0x1C.
     */
    public final int getField(String fieldName, JSONObject retrieved)
    {
        int ret = 0;
        if (RenderConfig.useNotifications)
        {
            if (registered)
            {
                JSONObject decoded = new JSONObject();
                int decode = decodeProfile(savedProfile, decoded);
                if (decode == 0)
                {
                    if (decoded != null)
                    {
                        try
                        {
                            if (decoded.get(fieldName) != null)
                            {
                                try
                                {
                                    retrieved.put(fieldName, decoded.get(fieldName));
                                } catch (JSONException e)
                                {
                                    GLLib.logException(e);
                                }
                            }
                            else
                            {
                                ret = -0x1B;// requested field does not exist.
                            }
                        } catch (JSONException e)
                        {
                            GLLib.logException(e);
                            ret = -0x1B;// requested field does not exist.
                        }
                    }
                }
                else
                {
                    ret = decode;
                }
            }
            else
            {
                ret = -0x1C; //profile error not registered
            }
        }
        else
        {
            ret = -1;
        }
        return ret;
    }
}

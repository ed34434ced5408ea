/*
 * Holds a parsed offline store, made of a price list and a promotion, built from a text buffer
 * that is stripped to JSON and read from its "offline_store" object. initialize parses once and
 * sets the initialized flag on success, then refuses further calls. validate runs the same parsing
 * into the current price list and promotion but leaves the flag alone. parseStore fills priceList
 * first, then the promotion, then turns the promotion end date into epoch milliseconds. Results
 * are integer codes where 0 means success.
 */
package com.solsatra.gllib.crm;

import android.os.SystemClock;
import android.support.a.Utils;

import com.solsatra.gllib.GLLib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineStore
{

    /**
     * Set only by initialize after a zero result from parseStore; nothing in this class clears it,
     * so later initialize calls return an error code.
     */
    public boolean initialized = false;

    public PriceList priceList;
    private Promotion promotion;
    /**
     * Starts at 0. parseStore sets it only when the promotion carries a non-empty end date, and to
     * 0 when that date fails to parse; otherwise it keeps its previous value.
     */
    private long promotionEndMillis; // same date as promo.endDate but in milliseconds

    private static OfflineStore instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * public constructor still allows separate instances.
     */
    public static OfflineStore getInstance()
    {
        if (instance == null)
        {
            instance = new OfflineStore();
        }
        return instance;
    }

    public OfflineStore()
    {
        priceList = new PriceList();
        promotion = new Promotion();
        promotionEndMillis = 0;
    }

    /**
     * A null store returns the parse error code at once; otherwise the price list's code decides
     * the result.
     */
    private int parseStore(JSONObject store)
    {
        int ret = -2147483622;

        if(store == null)
        {
            return ret;
        }

        // A nonzero price list code stops here, before the promotion is touched.
        ret = priceList.parse(store);
        if(ret != 0)
        {
            GLLib.log("Offline Store failed to parse the items buffer.");
            return ret;
        }

        // Clearing both fields first means a store with no usable "promotion" block ends with an
        // empty end date rather than one left from an earlier parse. The promotion's own result
        // code is not fed into ret.
        promotion.endDate = "";
        promotion.description = "";
        promotion.parsePromotion(store);

        if(ret != 0)
        {
            GLLib.log("Offline Store failed to parse the promotion buffer.");
            return ret;
        }
        String endDate = getEndDate();
        if ( endDate != null && !endDate.isEmpty() )
        {
            promotionEndMillis = parseDate(endDate);
            // Picks a reference time in milliseconds: the session's last time when positive,
            // otherwise the wall clock, raised to the boot-relative elapsedRealtime when that is
            // larger.
            long millis1 = HestiaConfig.getInstance().session != null ? HestiaConfig.getInstance().session.getLastTime() : 0;
            if (millis1 <= 0 )
                millis1 = System.currentTimeMillis();
            long millis2 = SystemClock.elapsedRealtime();
            if (millis1 < millis2)
            {
                millis1 = millis2;
            }
        }

        return ret;
    }

    /**
     * Reads the text as "yyyy-MM-dd HH:mm:ss" in GMT, with a US locale so digits and separators do
     * not depend on the device, and returns epoch milliseconds. Returns 0 on a ParseException, so
     * 0 also means "no valid date". Because parse(String) does not need to consume the whole text,
     * a suffix after the seconds is ignored.
     */
    private static long parseDate(String iso8601Date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsed = null;
        try {
            parsed = sdf.parse(iso8601Date);
        } catch (ParseException e) {
            e.printStackTrace ();
            return 0;
        }

        return parsed.getTime();
    }

    public String getEndDate()
    {
        return promotion.endDate;
    }

    /**
     * Fresh PriceList and Promotion objects replace the old ones before parsing. A failed attempt
     * therefore leaves empty objects and initialized false, and the call can be retried. Malformed
     * JSON and a missing "offline_store" object both map to the same parse error code.
     */
    public int initialize(String offlineStoreBuffer)
    {
        int ret = 0;
        if(initialized)
        {
            GLLib.log("Offline Store is already initialized.");
            return -2147483645;
        }

        priceList = new PriceList();
        promotion = new Promotion();

        try
        {
            JSONObject obj = new JSONObject(Utils.stripToJson(offlineStoreBuffer));
            ret = parseStore(obj.getJSONObject("offline_store"));
            if (ret != 0)
            {
                GLLib.log("Offline Store failed to parse the buffer.");

            }
            else
            {
                initialized = true;
            }
        } catch (JSONException e)
        {
            GLLib.logException(e);
            ret = -2147483622;
        }

        return ret;
    }

    /**
     * Catches any Exception, including runtime ones, and maps it to the parse error code. The
     * parse writes into the current priceList and promotion, so a validated buffer replaces their
     * contents.
     */
    public int validate(String offlineStoreBuffer)
    {
        try
        {
            JSONObject obj = new JSONObject( Utils.stripToJson( offlineStoreBuffer ) );
            if( parseStore( obj.getJSONObject( "offline_store" ) ) != 0 )
            {
                GLLib.log( "Offline Store failed to parse the buffer." );
                return -2147483622;
            }
        }
        catch( Exception e )
        {
            GLLib.logException( e );
            return -2147483622;
        }

        return 0;
    }
}

/*
 * Parses a store object's "prices" array into PriceItem entries that OfflineStore reads.
 */
package com.solsatra.gllib.crm;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriceList
{
    public Vector prices;

    public PriceList()
    {
        prices = new Vector();
    }

    /**
     * Returns 0 once the whole array is read, even when individual PriceItem.parse calls fail,
     * since their codes are not checked. A missing or non-array "prices" gives -0x7FFFFFFE, and a
     * JSON error midway leaves a partial list.
     */
    public final int parse(JSONObject obj)
    {
        int ret = -0x7FFFFFFE;
        prices.removeAllElements();
        if(obj.has("prices"))
        {
            try
            {
                JSONArray jsonPrices = obj.getJSONArray("prices");
                for (int i=0; i<jsonPrices.length(); ++i)
                {
                    PriceItem item = new PriceItem();
                    item.parse(jsonPrices.getJSONObject(i));
                    prices.addElement(item);
                }
                ret = 0;
            } catch (JSONException e) {}
        }
        return ret;
    }
}

/*
 * Reads a store's optional "promotion" object, keeping its end date and description.
 */
package com.solsatra.gllib.crm;

import org.json.JSONException;
import org.json.JSONObject;

public final class Promotion
{
    String endDate;
    String description;

    /**
     * Returns 0 only when both end_date and description exist. A missing "promotion" gives
     * -2147479542, and other gaps give -0x7FFFFFFE. endDate may already be set when description is
     * missing.
     */
    public final int parsePromotion(JSONObject obj)
    {
        int ret = -0x7FFFFFFE;
        if(obj.has("promotion"))
        {
            try
            {
                JSONObject jsonProm = obj.getJSONObject("promotion");
                if(jsonProm.has("end_date"))
                {
                    endDate = jsonProm.getString("end_date");
                    if(jsonProm.has("description"))
                    {
                        description = jsonProm.getString("description");
                        ret = 0;
                    }
                }
            } catch (JSONException e)
            {
            }
        }
        else
        {
            ret = -2147479542;
        }
        return ret;
    }

}

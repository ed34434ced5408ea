/*
 * Parses one entry of the store price list from a JSON object: the item name, the quantity and an
 * optional replaced quantity (stored through GLLib.encodeInt and read back through
 * GLLib.decodeToDouble), category strings, and billing methods. Each billing method becomes a
 * BannerAd in a CampaignList holding its price and replaced price arrays. parse checks required
 * and optional keys, returns -0x7FFFFFFE on the failures it detects and 0 otherwise.
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.GLLib;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriceItem
{
    private Vector categories;
    public String item;
    private int quantity;
    /**
     * Defaults to the encoded -1, which stays when "replaced_quantity" is JSON null.
     */
    private int replacedQuantity = GLLib.encodeInt(-1);

    private int categoryCount;
    private CampaignList billingMethods;

    public PriceItem()
    {
        categories = new Vector();
        billingMethods = new CampaignList();
    }

    /**
     * "item" and "quantity" are required; either one missing or of the wrong type returns the
     * error code before anything else is read.
     */
    public final int parse(JSONObject jsonItems)
    {
        int ret = -0x7FFFFFFE;
        try
        {
            item = jsonItems.getString("item");
            quantity = GLLib.encodeInt(jsonItems.getInt("quantity"));
        } catch (JSONException e)
        {
            return ret;
        }

        try
        {
            // The key itself is required, because get throws when it is absent and that path
            // returns the error code. Only an explicit JSON null keeps the -1 default.
            Object rq = jsonItems.get("replaced_quantity");
            if (rq != JSONObject.NULL)
            {
                replacedQuantity = GLLib.encodeInt(jsonItems.getInt("replaced_quantity"));
            }
        } catch(Exception e)
        {
            return ret;
        }


        try
        {
            // A missing "category" key throws before the vector is cleared, so the list keeps its
            // earlier contents, which are empty for a new PriceItem.
            JSONArray jsonCategories = jsonItems.getJSONArray("category");
            categories.removeAllElements();
            categoryCount = jsonCategories.length();
            for (int i=0; i<categoryCount; ++i)
            {
                categories.addElement(jsonCategories.getString(i));
            }
        } catch (JSONException e) {}

        // org.json's get throws for a missing key, so a method lacking "type", "name" or "price"
        // ends the loop through the catch below, and the methods added before it remain. A "price"
        // value that is not an array leaves pendingQueue empty, so no replaced prices are read for
        // that method.
        if(jsonItems.has("billing_methods"))
        {
            try
            {
                JSONArray bMs = jsonItems.getJSONArray("billing_methods");
                JSONObject[] temp = new JSONObject[bMs.length()];
                for (int j=0; j<bMs.length(); ++j)
                {
                    temp[j] = bMs.getJSONObject(j);
                }

                CampaignList cl = billingMethods;
                cl.campaigns.removeAllElements();
                for (int j = 0; j < temp.length; ++j)
                {
                    BannerAd method = new BannerAd();
                    JSONObject jsonMethod = temp[j];
                    if (jsonMethod.get("type") == null)
                    {
                        method.reset();
                    }
                    if (jsonMethod.get("name") == null)
                    {
                        method.reset();
                    }
                    Object price = jsonMethod.get("price");
                    if (price != null)
                    {
                        if (price instanceof JSONArray)
                        {
                            JSONArray jsonPrices = (JSONArray) price;
                            JSONObject[] prices = new JSONObject[jsonPrices.length()];
                            for (int k = 0; k < prices.length; ++k)
                            {
                                prices[k] = jsonPrices.getJSONObject(k);
                            }
                            method.pendingQueue.loadItems(prices);
                        }
                    }
                    else
                    {
                        method.reset();
                    }
                    // replaced prices are only read when regular prices exist
                    if (method.pendingQueue.items.size() > 0)
                    {
                        Object replacedPrice = jsonMethod.get("replaced_price");
                        if (replacedPrice != null && replacedPrice instanceof JSONArray)
                        {
                            JSONArray jsonReplaced = (JSONArray) replacedPrice;
                            JSONObject[] replaced = new JSONObject[jsonReplaced.length()];
                            for (int k = 0; k < replaced.length; ++k)
                            {
                                replaced[k] = jsonReplaced.getJSONObject(k);
                            }
                            method.sentQueue.loadItems(replaced);
                        }
                    }
                    cl.campaigns.addElement(method);
                }
            }
            catch (JSONException e) { }
            // A "billing_methods" key that yields no methods is an error. Example: an empty array
            // [], or an array whose first method lacks "type".
            if (billingMethods.campaigns.size() <= 0)
            {
                return -0x7FFFFFFE;
            }
        }

        // The promotion must contain "end_date"; the value is only checked here, not kept.
        if(jsonItems.has("promotion"))
        {
            try
            {
                JSONObject jsonPromo = jsonItems.getJSONObject("promotion");
                String endDate = jsonPromo.getString("end_date");
            }
            catch (JSONException e)
            {
                //that would imply end_date was not found, thus,
                //the whole buffer is invalid.
                return -0x7FFFFFFE;
            }
        }

        // "hidden", when present, must be readable as a boolean; the value is not kept.
        if(jsonItems.has("hidden")) //same story
        {
            try
            {
                Boolean hid = jsonItems.getBoolean("hidden");
            } catch (JSONException e)
            {
                return ret;
            }
        }

        return 0;
    }

    public double getQuantity()
    {
        return GLLib.decodeToDouble(quantity);
    }

    public double getReplacedQuantity()
    {
        return GLLib.decodeToDouble(replacedQuantity);
    }

    /**
     * Returns null for an id outside 0 to size-1 instead of throwing.
     */
    public BannerAd getBillingMethod(int id)
    {
        BannerAd ret = null;
        CampaignList cl = billingMethods;
        if ( 0 <= id && id < cl.campaigns.size() )
        {
            ret = ((BannerAd) cl.campaigns.elementAt(id));
        }
        return ret;
    }

    @Override
    public String toString ()
    {
        return (item != null ? item : super.toString ());
    }
}

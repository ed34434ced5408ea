package com.solsatra.gllib.crm;

import org.json.JSONObject;

/**
 * One price of a billing method: the currency it is paid in and the amount, kept as text.
 */
public final class ListItem {
    public String name;
    public String value;

    /**
     * Missing keys leave the field null.
     */
    public final void parse(JSONObject json) {
        this.name = json.optString("currency", null);
        this.value = json.optString("amount", null);
    }
}

/*
 * Stores a value under a key for the current user, or for userId when it is set, sending the
 * value, its visibility and an expiration in the query rather than the path.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

public final class PutDataRequest extends Endpoint {
    private String key;
    private String value;
    public String userId;
    /**
     * Sent as the visibility parameter; it defaults to "private" and may be reassigned before the
     * query is built.
     */
    public String visibility = "private";

    public PutDataRequest(String key, String value) {
        super(RequestSpec.seshatPutData);
        this.key = key;
        this.value = value;
    }

    @Override
    public final String getPath(ServiceClient client) {
        // A null userId means the "me" path, as in GetDataRequest, so a put and a get with the
        // same key and userId address the same path.
        if (this.userId == null) {
            return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/data", "me"), this.key);
        }
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/data", this.userId), this.key);
    }

    @Override
    public final String getQuery(ServiceClient client) {
        // expiration goes through the integer overload of addQueryParam, which takes no boolean
        // flag, and is always 0.
        return android.support.a.Utils.addQueryParam(android.support.a.Utils.addQueryParam(android.support.a.Utils.addQueryParam("", "data", this.value, true), "visibility", this.visibility.toString(), true), "expiration", 0);
    }
}

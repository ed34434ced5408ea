/*
 * Reads one data entry by key, either the current user's or, when userId is set, another user's;
 * the query is always empty.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

public final class GetDataRequest extends Endpoint {
    private String key;
    /**
     * Stays null until a caller stores something here; getBody only hands this field back.
     */
    public String result = null;
    public String userId;

    public GetDataRequest(String key) {
        super(RequestSpec.seshatGetData);
        this.key = key;
    }

    public final String getBody() {
        return this.result;
    }

    @Override
    public final String getPath(ServiceClient client) {
        // A null userId selects the "me" segment, so userId must be assigned before getPath runs
        // to target another user.
        if (this.userId == null) {
            return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/data", "me"), this.key);
        }
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/data", this.userId), this.key);
    }

    @Override
    public final String getQuery(ServiceClient client) {
        return "";
    }
}

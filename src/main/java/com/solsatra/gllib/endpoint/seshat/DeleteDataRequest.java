/*
 * Deletes one stored data entry of the current user by key, passing "/data", "me", the key and
 * then "delete" through appendPath; the query is always empty.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

public final class DeleteDataRequest extends Endpoint {
    /**
     * Fixed at construction and used as the third path segment.
     */
    private String key;

    public DeleteDataRequest(String key) {
        super(RequestSpec.seshatDeleteData);
        this.key = key;
    }

    @Override
    public final String getPath(ServiceClient client) {
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/data", "me"), this.key), "delete");
    }

    @Override
    public final String getQuery(ServiceClient client) {
        return "";
    }
}

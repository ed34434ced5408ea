/*
 * Changes visibility on the current user's profile at a fixed path, sending the visibility JSON
 * and an operation name whenever each is present.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

import org.json.JSONObject;

public final class SetVisibilityRequest extends Endpoint {
    private String operation;
    public JSONObject visibility;

    /**
     * operation may be null, in which case it is left out of the query.
     */
    public SetVisibilityRequest(String operation) {
        super(RequestSpec.seshatSetVisibilityObject);
        this.operation = operation;
    }

    @Override
    public final String getPath(ServiceClient client) {
        return "/profiles/me/myprofile/visibility";
    }

    @Override
    public final String getQuery(ServiceClient client) {
        String request = "";
        if (this.visibility != null) {
            request = android.support.a.Utils.addQueryParam("", "visibility", this.visibility.toString(), true);
        }
        // With both fields null, the result is the empty string.
        if (this.operation != null) {
            return android.support.a.Utils.addQueryParam(request, "operation", this.operation.toString(), true);
        }
        return request;
    }
}

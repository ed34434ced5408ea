/*
 * Updates the current user's "myprofile" profile. An optional path suffix picks a sub-path, and
 * the query carries an optional JSON object, optional visibility JSON and an operation name.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

import org.json.JSONObject;

public final class SetProfileRequest extends Endpoint {
    /**
     * Set only by the second constructor; null keeps the plain profile path.
     */
    private String pathSuffix;
    public String objectJson;
    public String operation;
    public JSONObject visibility;

    public SetProfileRequest() {
        super(RequestSpec.seshatSetProfile);
        // Both constructors set operation to "set"; the field is public, so callers may replace it
        // before the query is built.
        this.operation = "set";
    }

    public SetProfileRequest(String pathSuffix) {
        super(RequestSpec.seshatSetProfile);
        this.operation = "set";
        this.pathSuffix = pathSuffix;
    }

    @Override
    public final String getPath(ServiceClient client) {
        String request = android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/profiles", "me"), "myprofile");
        if (this.pathSuffix != null) {
            return android.support.a.Utils.appendPath(request, this.pathSuffix);
        }
        return request;
    }

    @Override
    public final String getQuery(ServiceClient client) {
        String request = "";
        // object and visibility are each skipped when null, so a request with neither sends only
        // operation.
        if (this.objectJson != null) {
            request = android.support.a.Utils.addQueryParam("", "object", this.objectJson, true);
        }
        if (this.visibility != null) {
            // JSONObject.toString produces compact JSON text, and that text becomes the parameter
            // value.
            request = android.support.a.Utils.addQueryParam(request, "visibility", this.visibility.toString(), true);
        }
        return android.support.a.Utils.addQueryParam(request, "operation", this.operation, true);
    }
}

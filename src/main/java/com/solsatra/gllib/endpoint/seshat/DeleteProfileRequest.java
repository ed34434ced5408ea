/*
 * Deletes the current user's "myprofile" profile; with no arguments, the path is always built from
 * "/profiles", "me", "myprofile" and "delete", and the query is always empty.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

public final class DeleteProfileRequest extends Endpoint {
    public DeleteProfileRequest() {
        super(RequestSpec.seshatDeleteProfile);
    }

    @Override
    public final String getPath(ServiceClient client) {
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/profiles", "me"), "myprofile"), "delete");
    }

    @Override
    public final String getQuery(ServiceClient client) {
        return "";
    }
}

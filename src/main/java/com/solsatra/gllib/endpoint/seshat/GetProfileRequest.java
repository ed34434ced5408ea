/*
 * Reads the current user's "myprofile" profile, building the query from an optional field list and
 * a stats flag.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GetProfileRequest extends Endpoint {
    private List<String> includeFields = new ArrayList();
    private boolean includeStats = false;

    public GetProfileRequest() {
        super(RequestSpec.seshatGetProfile);
    }

    @Override
    public final String getPath(ServiceClient client) {
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath("/profiles", "me"), "myprofile");
    }

    @Override
    public final String getQuery(ServiceClient client) {
        // Uses the same bracket stripping as the batch request: ["a", "b"] becomes "a, b", and an
        // empty list becomes "", which leaves include_fields out.
        String includeFieldsStr = Arrays.toString(this.includeFields.toArray());
        includeFieldsStr = includeFieldsStr.substring(1, includeFieldsStr.length() - 1);
        String request = !includeFieldsStr.isEmpty() ? android.support.a.Utils.addQueryParam("", "include_fields", includeFieldsStr, true) : "";
        // Appending the boolean through StringBuilder turns it into "true" or "false";
        // include_stats is added whether or not include_fields was.
        return android.support.a.Utils.addQueryParam(request, "include_stats", new StringBuilder().append(this.includeStats).toString(), true);
    }
}

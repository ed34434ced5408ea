/*
 * Fetches several users' profiles in one call on the fixed "/profiles" path, with the requested
 * credentials and optional field names carried in the query.
 */
package com.solsatra.gllib.endpoint.seshat;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GetBatchProfilesRequest extends Endpoint {
    public List<String> credentials = new ArrayList();
    public List<String> includeFields = new ArrayList();
    private String profileName = "myprofile";

    public GetBatchProfilesRequest() {
        super(RequestSpec.seshatGetBatchProfiles);
    }

    @Override
    public final String getPath(ServiceClient client) {
        return "/profiles";
    }

    @Override
    public final String getQuery(ServiceClient client) {
        // Arrays.toString yields "[a, b]", and cutting the first and last character leaves "a, b",
        // so credentials ["x", "y"] are sent as "x, y" and an empty list as an empty string.
        String aux = Arrays.toString(this.credentials.toArray());
        String request = android.support.a.Utils.addQueryParam("", "credentials", aux.substring(1, aux.length() - 1), true);
        // include_fields is added only for a non-null, non-empty list; credentials has no such
        // check, so that list must be non-null.
        if (this.includeFields != null && !this.includeFields.isEmpty()) {
            aux = Arrays.toString(this.includeFields.toArray());
            request = android.support.a.Utils.addQueryParam(request, "include_fields", aux.substring(1, aux.length() - 1), true);
        }
        // name is always "myprofile", since profileName is private and nothing here changes it.
        return android.support.a.Utils.addQueryParam(request, "name", this.profileName, true);
    }
}

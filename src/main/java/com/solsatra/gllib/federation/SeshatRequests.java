/*
 * Sends each Seshat data and profile request type through the ServiceClient given at construction.
 * The overload is chosen by the request's static type. Each one calls GLLib.debugCheck between one
 * and four times, then returns the RequestBase from client.enqueue with the caller's prefix and
 * listener. Nothing is stored here apart from the client.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.seshat.DeleteDataRequest;
import com.solsatra.gllib.endpoint.seshat.DeleteProfileRequest;
import com.solsatra.gllib.endpoint.seshat.GetBatchProfilesRequest;
import com.solsatra.gllib.endpoint.seshat.GetDataRequest;
import com.solsatra.gllib.endpoint.seshat.GetProfileRequest;
import com.solsatra.gllib.endpoint.seshat.PutDataRequest;
import com.solsatra.gllib.endpoint.seshat.SetProfileRequest;
import com.solsatra.gllib.endpoint.seshat.SetVisibilityRequest;

/**
 * One overload per Seshat request type. Each runs debugCheck and hands the request to the shared
 * client with the caller's prefix.
 */
public final class SeshatRequests extends ServiceBase {
    public SeshatRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(DeleteDataRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(DeleteProfileRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    /**
     * Credentials are sent even when the list is empty, as an empty credentials value.
     */
    public final RequestBase request(GetBatchProfilesRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        // The isEmpty result is discarded, so empty and non-empty credential lists are queued the
        // same way. A null list would throw NullPointerException here.
        request.credentials.isEmpty();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    /**
     * Setting request.userId before this call moves the target from the current user to that user.
     * This method passes the object on without changing it.
     */
    public final RequestBase request(GetDataRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(GetProfileRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    /**
     * getQuery calls visibility.toString(), so a caller that nulls visibility is not stopped here
     * and fails only when the query is built.
     */
    public final RequestBase request(PutDataRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    /**
     * A request with neither objectJson nor visibility set still sends operation, and is queued as
     * it is.
     */
    public final RequestBase request(SetProfileRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(SetVisibilityRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        // JSONObject.length() throws NullPointerException when visibility is null. Callers must
        // set visibility here, although getParams itself accepts null.
        request.visibility.length();
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

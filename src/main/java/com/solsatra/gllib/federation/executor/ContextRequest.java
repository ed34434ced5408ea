/*
 * Performs no HTTP work: prepare does nothing. hasResponse is true as soon as the client holds a
 * token, so this request completes once authentication has produced one.
 */
package com.solsatra.gllib.federation.executor;

import com.solsatra.gllib.http.HttpRequest;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ServiceClient;

public final class ContextRequest
extends BaseRequestExecutor {
    public ContextRequest(ServiceClient serviceClient, Endpoint endpoint, String requestId, HttpRequest httpRequest, ResponseCallback responseCallback) {
        super(serviceClient, endpoint, requestId, httpRequest, responseCallback);
    }

    @Override
    public final boolean hasResponse() {
        return this.context.hasToken();
    }

    @Override
    protected final void prepare() {
    }
}

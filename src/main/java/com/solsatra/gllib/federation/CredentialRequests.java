/*
 * Passes Hestia client-config endpoints to the shared ServiceClient: the call runs
 * GLLib.debugCheck and then returns the RequestBase that client.enqueue gives back.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.hestia.HestiaGetClientConfigEndpoint;

public final class CredentialRequests extends ServiceBase {
    public CredentialRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(HestiaGetClientConfigEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

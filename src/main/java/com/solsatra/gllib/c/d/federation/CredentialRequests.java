package com.solsatra.gllib.c.d.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.federation.requests.credential.CredentialRequest;

/**
 * Credential requests go to the shared client queue under the caller's prefix, after a debugCheck.
 */
public final class CredentialRequests extends ServiceBase {
    public CredentialRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(CredentialRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, null);
    }
}

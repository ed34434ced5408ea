/*
 * Sends Mercury secure-bundle and secure-gift receive endpoints through the shared ServiceClient.
 * Both overloads run GLLib.debugCheck, enqueue with the given prefix and listener, and return the
 * resulting RequestBase.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.mercury.MercuryReceiveSecureBundleEndpoint;
import com.solsatra.gllib.endpoint.mercury.MercuryReceiveSecureGiftEndpoint;

public final class SocialRequests extends ServiceBase {
    public SocialRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(MercuryReceiveSecureBundleEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(MercuryReceiveSecureGiftEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

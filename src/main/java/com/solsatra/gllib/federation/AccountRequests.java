/*
 * Routes the three Hermes message endpoints (delete messages, register device, retrieve messages)
 * through the ServiceClient given at construction. Each overload calls GLLib.debugCheck twice and
 * then returns what client.enqueue gives back for the request, prefix and listener, so results and
 * callbacks come from the client's queue.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.hermes.HermesDeleteMessagesEndpoint;
import com.solsatra.gllib.endpoint.hermes.HermesRegisterDeviceEndpoint;
import com.solsatra.gllib.endpoint.hermes.HermesRetrieveMessagesEndpoint;

/**
 * Account info, list and update requests. Each overload runs debugCheck and passes the caller's
 * prefix and listener to the shared client queue.
 */
public final class AccountRequests extends ServiceBase {
    /**
     * The client kept by ServiceBase is the only state here, and every overload enqueues through
     * it.
     */
    public AccountRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(HermesDeleteMessagesEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(HermesRegisterDeviceEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(HermesRetrieveMessagesEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

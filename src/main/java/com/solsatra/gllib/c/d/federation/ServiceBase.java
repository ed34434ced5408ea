package com.solsatra.gllib.c.d.federation;

import com.solsatra.gllib.federation.ServiceClient;

/**
 * Base for the request groups. It holds the client that they all enqueue through.
 */
public class ServiceBase {
    protected ServiceClient client;

    public ServiceBase(ServiceClient client) {
        this.client = client;
    }

    public final ServiceClient getClient() {
        return this.client;
    }
}

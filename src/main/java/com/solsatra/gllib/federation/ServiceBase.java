/*
 * Common base that keeps the ServiceClient the federation service classes enqueue through;
 * subclasses read it through the protected field or getClient.
 */
package com.solsatra.gllib.federation;

public class ServiceBase {
    protected ServiceClient client;

    public ServiceBase(ServiceClient client) {
        this.client = client;
    }

    public final ServiceClient getClient() {
        return this.client;
    }
}

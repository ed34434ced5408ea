/*
 * Builds the Pandora locate request for one ServiceEndpoint. The path comes from the client's
 * Pandora base URL and the service's locate name, and only some services add identity parameters
 * to the query.
 */
package com.solsatra.gllib.endpoint.pandora;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.ServiceEndpoint;

public final class PandoraUrlRequest extends Endpoint {
    private ServiceEndpoint service;

    public PandoraUrlRequest(ServiceEndpoint service) {
        super(RequestSpec.pandoraLocateService);
        this.service = service;
    }

    @Override
    public final String getPath(ServiceClient client) {
        // Nests appendPath so the base URL takes "locate" first and the locate name second;
        // client.getPandoraService() is read on every call, so it must be non-null before the
        // request is built.
        return android.support.a.Utils.appendPath(android.support.a.Utils.appendPath(client.getPandoraService().url, "locate"), this.service.getLocateName());
    }

    @Override
    public final String getQuery(ServiceClient client) {
        // kairos and mercury send client_id from client.identity and credential from
        // client.clientTag; every other service gets an empty query.
        if (this.service == ServiceEndpoint.kairos || this.service == ServiceEndpoint.mercury) {
            return android.support.a.Utils.addQueryParam(android.support.a.Utils.addQueryParam("", "client_id", client.identity.toString(), true), "credential", client.clientTag.toString(), true);
        }
        return "";
    }
}

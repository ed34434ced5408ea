/*
 * Resolves a service URL through Pandora and reports the lookup as this request's result, without
 * sending an HTTP request of its own. The constructor and resetState both put it in
 * LOCATE_SERVICE_URL, so every attempt issues a fresh lookup. prepare sends a PandoraUrlRequest,
 * polls getServiceUrl until a URL is known, and then builds the response from the endpoint's last
 * stored HttpResponse.
 */
package com.solsatra.gllib.federation.executor;

import com.solsatra.gllib.http.HttpRequest;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.endpoint.pandora.PandoraUrlRequest;
import com.solsatra.gllib.federation.PandoraService;
import com.solsatra.gllib.federation.ServiceEndpoint;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;

public final class ServiceUrlRequest
extends BaseRequestExecutor {
    public ServiceUrlRequest(ServiceClient serviceClient, Endpoint endpoint, String requestId, HttpRequest httpRequest, ResponseCallback responseCallback) {
        super(serviceClient, endpoint, requestId, httpRequest, responseCallback);
        this.enterLocateServiceUrl();
    }

    @Override
    protected final void resetState() {
        // The base reset leaves the state at IDLE, which this prepare does not handle, so the
        // state is moved back to the lookup step.
        super.resetState();
        this.enterLocateServiceUrl();
    }

    @Override
    protected final void prepare() {
        // Fetched on every call; a null service only matters in the lookup step.
        PandoraService pandoraService = this.context.getPandoraService();
        switch (this.state) {
            case LOCATE_SERVICE_URL: {
                // Without a Pandora service the lookup waits for a later call.
                if (pandoraService == null) break;
                ServiceEndpoint serviceEndpoint = this.spec.getEndpoint();
                // No cached URL is checked first; the lookup is always issued.
                pandoraService.request(new PandoraUrlRequest(serviceEndpoint), this.spec.getEndpoint().toString(), pandoraService);
                this.enterWaitingServiceUrl();
                break;
            }
            case WAITING_SERVICE_URL: {
                if (PandoraService.getServiceUrl(this.spec.getEndpoint()) == null) break;
                // Once a URL is known, the result is a new HttpResponse made from the endpoint's
                // last response. Its text is set to that response's date as a string, and it is
                // tagged with this request's id.
                HttpResponse cachedResponse = this.spec.getEndpoint().lastResponse;
                RequestSpec requestSpec = this.getType();
                HttpResponse copy = new HttpResponse(cachedResponse);
                copy.text = "" + cachedResponse.date;
                copy.tag = this.requestId;
                this.setResponse(new ResponseHolder(requestSpec, copy));
                this.enterFinished();
                break;
            }
            default: {
                break;
            }
        }
    }
}

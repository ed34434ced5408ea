/*
 * Sends the endpoint's request directly, skipping authorization and service lookup. The
 * constructor starts it in SEND_REQUEST, and prepare opens the HttpRequest with the path as its
 * address, then polls it. The polling step either stores a holder and finishes, or fails once the
 * request has completed without a result.
 */
package com.solsatra.gllib.federation.executor;

import com.solsatra.gllib.http.HttpRequest;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;

public final class BufferedRequest
extends BaseRequestExecutor {
    public BufferedRequest(ServiceClient serviceClient, Endpoint endpoint, String requestId, HttpRequest httpRequest, ResponseCallback responseCallback) {
        super(serviceClient, endpoint, requestId, httpRequest, responseCallback);
        this.enterSendRequest();
    }

    @Override
    protected final void prepare() {
        switch (this.state) {
            case SEND_REQUEST: {
                // The path alone serves as the address; no looked-up base address is prepended.
                String requestUrl = this.urlSuffix;
                this.httpRequest.open(requestUrl, this.url, this.spec.getMethod(), this.requestId, true);
                this.enterWaitingResponse();
                break;
            }
            case WAITING_RESPONSE: {
                HttpResponse httpResponse = this.httpRequest.takeResult();
                // A null result while the request is still incomplete means keep waiting. A null
                // result after completion is turned into a failure with code -1.
                if (httpResponse == null && !this.httpRequest.complete) break;
                if (httpResponse == null) {
                    this.fail(-1, null, null);
                    break;
                }
                RequestSpec requestSpec = this.getType();
                HttpResponse copy = new HttpResponse(httpResponse);
                // The stored holder wraps a new HttpResponse built from the result, with its text
                // set to the requested path.
                copy.text = this.urlSuffix;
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

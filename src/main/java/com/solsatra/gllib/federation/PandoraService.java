/*
 * Resolves service URLs through Pandora and caches them in each ServiceEndpoint's
 * ServiceUrlHolder. Locate requests are enqueued with a tag, and onResponse matches that tag
 * against every ServiceEndpoint. On failure it retries; otherwise it stores the https URL and
 * restarts the holder's expiry timer.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.DefaultEndpoint;
import com.solsatra.gllib.endpoint.pandora.PandoraUrlRequest;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.render.RenderConfig;

public final class PandoraService extends ServiceBase implements ResponseCallback {
    private static final DefaultEndpoint serverTimestampEndpoint = new DefaultEndpoint();
    /**
     * Base URL given at construction.
     */
    public String url;

    public PandoraService(ServiceClient client, String url) {
        super(client);
        this.url = url;
    }

    public final RequestBase request(PandoraUrlRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public static String getServiceUrl(ServiceEndpoint se) {
        return se.getUrlHolder().url;
    }

    /**
     * Clears the cached janus URL first, then enqueues the shared static DefaultEndpoint directly
     * on client.queue instead of going through client.enqueue.
     */
    public static RequestBase request(ServiceClient client, String tag, ResponseCallback callback) {
        ServiceEndpoint.janus.getUrlHolder().resetUrl();
        return client.queue.enqueue(client, serverTimestampEndpoint, tag, callback);
    }

    @Override
    public final void onResponse(ResponseHolder r) {
        HttpResponse response = r.response;
        String tag = response.tag;
        ServiceEndpoint[] endpoints = ServiceEndpoint.getAll();
        int length = endpoints.length;
        for (int i = 0; i < length; i++) {
            ServiceEndpoint serviceEndpoint = endpoints[i];
            // The tag must equal the endpoint's toString value; a tag that matches no endpoint
            // leaves every holder unchanged.
            if (tag.equals(serviceEndpoint.toString())) {
                if (r.isFailed()) {
                    String message = "Error on getting " + tag + " url. Try to get it again";
                    if (RenderConfig.useBetaFeatures) {
                        GLLib.log(message, "Federation::Pandora", 3);
                    }
                    // A failed response re-enqueues a fresh locate request with the same tag and
                    // this object as callback, so its answer comes back here.
                    request(new PandoraUrlRequest(serviceEndpoint), tag, this);
                    return;
                }
                ServiceUrlHolder urlHolder = serviceEndpoint.getUrlHolder();
                // onUrlUpdated runs before the new URL is stored in the holder.
                ServiceEndpoint.onUrlUpdated();
                // The response body is treated as the part after the https scheme; the raw
                // response is also kept in lastResponse.
                String serviceUrl = "https://" + response.getText();
                serviceEndpoint.lastResponse = response;
                urlHolder.url = serviceUrl;
                // Restarting the timer after storing the URL begins a new expiry period, at whose
                // end the holder resets the URL to null.
                urlHolder.expiryTimer.restart();
                return;
            }
        }
    }
}

package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.render.RenderConfig;

/**
 * The services that Pandora locates. Each keeps the address last located for it, for as long as
 * its holder's timer runs, and the locate response that gave it.
 */
public enum ServiceEndpoint {
    janus,
    seshat,
    hermes,
    hestia,
    iris,
    mercury,
    kairos;

    private ServiceUrlHolder urlHolder;
    public HttpResponse lastResponse;

    public static ServiceEndpoint[] getAll() {
        return ServiceEndpoint.values();
    }

    public static void onUrlUpdated() {
        if (RenderConfig.useBetaFeatures) {
            GLLib.log("Service URL located", "Federation::ServiceUrl:", 3);
        }
    }

    /**
     * The name Pandora's locate path takes for this service.
     */
    public final String getLocateName() {
        return this.name();
    }

    /**
     * Created on first use, so no timer starts for a service that is never located.
     */
    final ServiceUrlHolder getUrlHolder() {
        if (this.urlHolder == null) {
            this.urlHolder = new ServiceUrlHolder();
        }
        return this.urlHolder;
    }
}

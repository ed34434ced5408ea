/*
 * Runs the base request flow, then writes the response bytes with GLLib.writeFile whenever a
 * response is available. The write is attempted on every prepare call that finds the state
 * FINISHED or ERROR.
 */
package com.solsatra.gllib.federation.executor;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.http.HttpRequest;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.endpoint.iris.IrisAssetPathEndpoint;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ServiceClient;

import java.io.IOException;

public final class DownloadRequest
extends BaseRequestExecutor {
    public DownloadRequest(ServiceClient serviceClient, Endpoint endpoint, String requestId, HttpRequest httpRequest, ResponseCallback responseCallback) {
        super(serviceClient, endpoint, requestId, httpRequest, responseCallback);
    }

    @Override
    protected final void prepare() {
        super.prepare();
        if (this.hasResponse()) {
            IrisAssetPathEndpoint assetEndpoint = (IrisAssetPathEndpoint) this.factory;
            // getResponse is called here, so a persistent spec's holder is cleared by this read.
            byte[] data = this.getResponse().response.data;
            try {
                GLLib.writeFile(null, data);
            }
            catch (IOException iOException) {
                // A write failure is logged and printed; the request state is left unchanged.
                GLLib.log("Can't save downloaded asset", "DownloadAsset", 6);
                GLLib.printException(iOException);
            }
        }
    }
}

/*
 * Sends Iris asset and asset-etag endpoints through the shared ServiceClient. Both overloads run
 * GLLib.debugCheck first and return what client.enqueue returns, and the overload is chosen by the
 * endpoint's static type.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.iris.IrisGetAssetEndpoint;
import com.solsatra.gllib.endpoint.iris.IrisGetAssetEtagEndpoint;

public final class FriendRequests extends ServiceBase {
    public FriendRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(IrisGetAssetEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(IrisGetAssetEtagEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

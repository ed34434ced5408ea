package com.solsatra.gllib.c.d.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.federation.requests.account.AccountInfoRequest;
import com.solsatra.gllib.federation.requests.account.AccountListRequest;
import com.solsatra.gllib.federation.requests.account.AccountUpdateRequest;

/**
 * Account info, list and update requests. Each overload runs debugCheck and passes the caller's
 * prefix and listener to the shared client queue.
 */
public final class AccountRequests extends ServiceBase {
    public AccountRequests(ServiceClient client) {
        super(client);
    }

    public final RequestBase request(AccountInfoRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(AccountListRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase request(AccountUpdateRequest request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        GLLib.debugCheck();
        return this.client.enqueue(request, prefix, listener);
    }
}

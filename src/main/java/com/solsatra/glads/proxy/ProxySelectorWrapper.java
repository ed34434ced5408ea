package com.solsatra.glads.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * ProxySelector that returns NO_PROXY for http and socket URIs. Every other scheme, https
 * included, goes to the selector it replaced.
 */
public final class ProxySelectorWrapper extends ProxySelector {
    private ProxySelector delegate = null;

    ProxySelectorWrapper(ProxySelector defaultSelector) {
        super();
        delegate = defaultSelector;
    }

    @Override
    public final void connectFailed(URI uri, SocketAddress address, IOException e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final List<Proxy> select(URI uri) {
        List<Proxy> result;
        // Scheme matching ignores case. A URI without a scheme fails both tests and goes to the
        // delegate.
        if ("http".equalsIgnoreCase(uri.getScheme()) || "socket".equalsIgnoreCase(uri.getScheme())) {
            result = new ArrayList<Proxy>();
            result.add(Proxy.NO_PROXY);
        } else {
            result = delegate.select(uri);
        }
        return result;
    }
}

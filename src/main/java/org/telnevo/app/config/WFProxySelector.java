package org.telnevo.app.config;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The program's proxy selector. It wraps the JVM default one, which follows the proxy system
 * properties and, with java.net.useSystemProxies, the system settings. With the "no proxy" policy
 * it makes every connection direct, whatever the system settings say.
 */
public class WFProxySelector extends ProxySelector {
    private final ProxySelector defaultSelector;
    private volatile boolean noProxy;

    public WFProxySelector(ProxySelector defaultSelector) {
        this.defaultSelector = defaultSelector;
    }

    public void setNoProxy(boolean noProxy) {
        this.noProxy = noProxy;
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (noProxy || defaultSelector == null) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        return defaultSelector.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (defaultSelector != null) {
            defaultSelector.connectFailed(uri, sa, ioe);
        }
    }
}

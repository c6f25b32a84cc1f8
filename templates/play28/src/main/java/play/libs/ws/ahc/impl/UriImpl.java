/*
 * Adapts an AsyncHttpClient URI to the instrumentation's Uri interface, passing host, port, path
 * and string form straight through to the wrapped value.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.Uri;

public class UriImpl implements Uri {
    private play.shaded.ahc.org.asynchttpclient.uri.Uri underlying;

    public UriImpl(play.shaded.ahc.org.asynchttpclient.uri.Uri u) {
        this.underlying = u;
    }

    public String getHost() {
        return underlying.getHost();
    }

    public int getPort() {
        return underlying.getPort();
    }

    public String getPath() {
        return underlying.getPath();
    }

    @Override
    public String toString() {
        return underlying.toString();
    }

}

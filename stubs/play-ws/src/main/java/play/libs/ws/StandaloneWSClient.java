// Stand-in for Play WS (stubs/): a client that makes requests.
package play.libs.ws;

import java.io.Closeable;

public interface StandaloneWSClient extends Closeable {
    Object getUnderlying();

    StandaloneWSRequest url(String url);
}

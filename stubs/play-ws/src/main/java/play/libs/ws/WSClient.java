// Stand-in for Play WS (stubs/): the client that Play applications use.
package play.libs.ws;

import java.io.Closeable;

public interface WSClient extends Closeable {
    StandaloneWSRequest url(String url);
}

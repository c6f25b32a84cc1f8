// Stand-in for Play's AhcWSClient (stubs/): the application's client, over the standalone one.
package play.libs.ws.ahc;

import akka.stream.Materializer;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.WSClient;
import play.shaded.ahc.org.asynchttpclient.Dsl;

import java.io.IOException;

public class AhcWSClient implements WSClient {
    private final StandaloneAhcWSClient client;

    /**
     * The materializer is dropped in this stub, while Play's client keeps it.
     */
    public AhcWSClient(StandaloneAhcWSClient client, Materializer materializer) {
        this.client = client;
    }

    public static AhcWSClient create(Materializer materializer) {
        return new AhcWSClient(new StandaloneAhcWSClient(Dsl.asyncHttpClient(), materializer), materializer);
    }

    @Override
    public StandaloneWSRequest url(String url) {
        return client.url(url);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}

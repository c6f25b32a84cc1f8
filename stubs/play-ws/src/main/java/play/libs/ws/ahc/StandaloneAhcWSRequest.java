// Stand-in for Play WS's AHC request (stubs/): builds the request that its client executes.
package play.libs.ws.ahc;

import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;
import play.shaded.ahc.org.asynchttpclient.RequestBuilder;

import java.util.concurrent.CompletionStage;

public class StandaloneAhcWSRequest implements StandaloneWSRequest {
    private final StandaloneAhcWSClient client;
    private final RequestBuilder builder;

    StandaloneAhcWSRequest(StandaloneAhcWSClient client, String url) {
        this.client = client;
        this.builder = new RequestBuilder("GET").setUrl(url);
    }

    @Override
    public CompletionStage<StandaloneWSResponse> get() {
        return client.execute(builder.build());
    }
}

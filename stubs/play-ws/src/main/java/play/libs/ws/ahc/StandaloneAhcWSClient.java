// Stand-in for Play WS's AHC client (stubs/): sends its requests through async-http-client.
package play.libs.ws.ahc;

import akka.stream.Materializer;
import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;
import play.shaded.ahc.org.asynchttpclient.AsyncCompletionHandler;
import play.shaded.ahc.org.asynchttpclient.AsyncHttpClient;
import play.shaded.ahc.org.asynchttpclient.Request;
import play.shaded.ahc.org.asynchttpclient.Response;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class StandaloneAhcWSClient implements StandaloneWSClient {
    private final AsyncHttpClient asyncHttpClient;

    /**
     * The materializer is dropped in this stub, while Play's client keeps it for its requests.
     */
    public StandaloneAhcWSClient(AsyncHttpClient asyncHttpClient, Materializer materializer) {
        this.asyncHttpClient = asyncHttpClient;
    }

    @Override
    public Object getUnderlying() {
        return asyncHttpClient;
    }

    @Override
    public StandaloneWSRequest url(String url) {
        return new StandaloneAhcWSRequest(this, url);
    }

    CompletionStage<StandaloneWSResponse> execute(Request request) {
        CompletableFuture<StandaloneWSResponse> result = new CompletableFuture<>();
        asyncHttpClient.executeRequest(request, new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
                result.complete(new StandaloneAhcWSResponse(response));
                return response;
            }

            @Override
            public void onThrowable(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    @Override
    public void close() throws IOException {
        asyncHttpClient.close();
    }
}

// Stand-in for Play WS (stubs/): a request to one URL.
package play.libs.ws;

import java.util.concurrent.CompletionStage;

public interface StandaloneWSRequest {
    StandaloneWSRequest addHeader(String name, String value);

    CompletionStage<? extends StandaloneWSResponse> get();
}

// Stand-in for Play WS (stubs/): a request to one URL.
package play.libs.ws;

import java.util.concurrent.CompletionStage;

public interface StandaloneWSRequest {
    CompletionStage<? extends StandaloneWSResponse> get();
}

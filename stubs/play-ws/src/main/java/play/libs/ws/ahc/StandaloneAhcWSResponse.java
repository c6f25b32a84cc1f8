// Stand-in for Play WS's AHC response (stubs/).
package play.libs.ws.ahc;

import play.libs.ws.StandaloneWSResponse;
import play.shaded.ahc.org.asynchttpclient.Response;

/**
 * Unlike Play WS's class, this stub offers only status and body.
 */
public class StandaloneAhcWSResponse implements StandaloneWSResponse {
    private final Response response;

    public StandaloneAhcWSResponse(Response response) {
        this.response = response;
    }

    @Override
    public int getStatus() {
        return response.getStatusCode();
    }

    @Override
    public String getBody() {
        return response.getResponseBody();
    }
}

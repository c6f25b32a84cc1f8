// Stand-in for Play WS (stubs/): a response.
package play.libs.ws;

public interface StandaloneWSResponse {
    int getStatus();

    String getBody();
}

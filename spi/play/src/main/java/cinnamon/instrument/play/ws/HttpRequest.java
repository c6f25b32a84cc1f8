package cinnamon.instrument.play.ws;

/**
 * A client request, as the instrumentation sees it; added headers go out with the request.
 */
public interface HttpRequest {
    Uri getUri();

    String getMethod();

    String getRequestName();

    void addHeader(String key, String value);
}

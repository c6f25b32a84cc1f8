package cinnamon.instrument.play.ws;

import java.util.Iterator;
import java.util.Map;

/**
 * The outcome of a client request: a response, or the failure when isResponse() is false.
 */
public interface HttpResponse {
    boolean isResponse();

    int getResponseCode();

    Throwable getException();

    String getHeader(String key);

    Iterator<Map.Entry<String, String>> getHeaders();
}

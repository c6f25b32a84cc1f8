/*
 * Response view for the instrumentation, built from either an AsyncHttpClient response or a
 * failure throwable, and exactly one of the two is non-null. When there is no response, the
 * accessors fall back to a status code of -1, a null header and an empty header iterator.
 * getException returns the throwable, or null when a response is present.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpResponse;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import play.shaded.ahc.org.asynchttpclient.Response;

public class HttpResponseImpl implements HttpResponse {

    private Response response;

    private Throwable throwable;

    public HttpResponseImpl(Response response) {
        this.response = response;
        this.throwable = null;
    }

    public HttpResponseImpl(Throwable throwable) {
        this.response = null;
        this.throwable = throwable;
    }

    @Override
    public boolean isResponse() {
        return response != null;
    }

    @Override
    public int getResponseCode() {
        if (response != null) {
            return response.getStatusCode();
        } else {
            return -1;
        }
    }

    @Override
    public Throwable getException() {
        return throwable;
    }

    @Override
    public String getHeader(String key) {
        if (isResponse()) {
            return response.getHeader(key);
        } else {
            return null;
        }
    }

    @Override
    public Iterator<Map.Entry<String, String>> getHeaders() {
        if (isResponse()) {
            // Headers are iterated as name and value string pairs taken from the response's header
            // collection.
            return response.getHeaders().iteratorAsString();
        } else {
            return Collections.emptyIterator();
        }
    }
}

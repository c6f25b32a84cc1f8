/*
 * Request view given to the instrumentation: it exposes the method, the request name and a lazily
 * built URI, and lets headers be added without changing the wrapped request. The first addHeader
 * copies the request into a RequestBuilder. getRequest then builds a new request carrying those
 * headers, or returns the input unchanged if no header was added.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.Uri;

import play.shaded.ahc.org.asynchttpclient.Request;
import play.shaded.ahc.org.asynchttpclient.RequestBuilder;

public class HttpRequestImpl implements HttpRequest {
    private final Request underlying;
    private RequestBuilder builder = null;
    private volatile Uri uri = null;
    private final String requestName;

    public HttpRequestImpl(Request underlying, String requestName) {
        this.underlying = underlying;
        this.requestName = requestName;
    }

    @Override
    public Uri getUri() {
        // Concurrent callers may each build a UriImpl, but every one wraps the same underlying
        // URI.
        if (uri == null) {
            uri = new UriImpl(underlying.getUri());
        }
        return uri;
    }

    @Override
    public String getMethod() {
        return underlying.getMethod();
    }

    @Override
    public String getRequestName() {
        return requestName;
    }

    @Override
    public void addHeader(String key, String value) {
        if (builder == null) {
            builder = new RequestBuilder(underlying);
        }
        builder.addHeader(key, value);
    }


    public Request getRequest() {
        if (builder == null) {
            return underlying;
        } else {
            return builder.build();
        }
    }

}

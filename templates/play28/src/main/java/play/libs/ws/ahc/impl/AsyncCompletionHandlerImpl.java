/*
 * Bridges AsyncHttpClient completion callbacks to a Scala promise and to optional instrumentation
 * hooks. On success and on failure alike, it calls clientResponse with the request context, then
 * settles the promise, then calls clientResponseCompleted with the response context that
 * clientResponse returned.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.StandaloneAhcWSResponse;
import play.shaded.ahc.org.asynchttpclient.AsyncCompletionHandler;
import play.shaded.ahc.org.asynchttpclient.Response;

import scala.concurrent.Promise;

public class AsyncCompletionHandlerImpl extends AsyncCompletionHandler<Response> {
    private final Promise<StandaloneWSResponse> scalaPromise;
    private final PlayWSInstrumentation instrumentation;
    private final Object requestContext;

    public AsyncCompletionHandlerImpl(Promise<StandaloneWSResponse> scalaPromise, PlayWSInstrumentation instrumentation, Object reqCtx) {
        this.scalaPromise = scalaPromise;
        this.instrumentation = instrumentation;
        this.requestContext = reqCtx;
    }

    @Override
    public Response onCompleted(Response response) {
        Object responseContext = null;
        if (instrumentation != null) {
            responseContext = instrumentation.clientResponse(new HttpResponseImpl(response), requestContext);
        }
        // The finally keeps clientResponse and clientResponseCompleted paired even if wrapping the
        // response or settling the promise throws.
        try {
            StandaloneWSResponse wrappedResponse = new StandaloneAhcWSResponse(response);
            scalaPromise.success(wrappedResponse);
        } finally {
            if (instrumentation != null) {
                instrumentation.clientResponseCompleted(responseContext);
            }
        }
        return response;
    }

    @Override
    public void onThrowable(Throwable t) {
        Object responseContext = null;
        if (instrumentation != null) {
            // The failure is reported through the Throwable form of HttpResponseImpl, whose status
            // code reads as -1.
            responseContext = instrumentation.clientResponse(new HttpResponseImpl(t), requestContext);
        }
        try {
            scalaPromise.failure(t);
        } finally {
            if (instrumentation != null) {
                instrumentation.clientResponseCompleted(responseContext);
            }
        }
    }

}

/*
 * Sends AsyncHttpClient requests and reports their lifecycle to an optional PlayWSInstrumentation.
 * clientCreated has to run first: it resolves the instrumentation from the Akka materializer and
 * gets a client context. execute then lets the instrumentation see, and add headers to, each
 * request. It hands completion to AsyncCompletionHandlerImpl, which settles a Scala promise that
 * is returned as a CompletionStage. aroundClose reports the client as destroyed once, using the
 * _closed flag it shares with clientCreated.
 */
package play.libs.ws.ahc;

import akka.stream.Materializer;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import play.instrument.ClientContext;
import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.common.InstrumentedAhcWSClient;
import play.libs.ws.ahc.impl.AsyncCompletionHandlerImpl;
import play.libs.ws.ahc.impl.HttpRequestImpl;
import play.shaded.ahc.org.asynchttpclient.AsyncHttpClient;
import play.shaded.ahc.org.asynchttpclient.Request;

import scala.compat.java8.FutureConverters;
import scala.concurrent.Promise;
import scala.concurrent.Promise$;

public class StandaloneAhcWSClient implements StandaloneWSClient {

    private final AsyncHttpClient asyncHttpClient;

    public StandaloneAhcWSClient(AsyncHttpClient asyncHttpClient) {
        this.asyncHttpClient = asyncHttpClient;
    }

    @Override
    public Object getUnderlying() {
        return null;
    }

    @Override
    public StandaloneWSRequest url(String url) {
        return null;
    }

    /**
     * Null means no enabled instrumentation was found, and every hook call in this class is then
     * skipped.
     */
    public PlayWSInstrumentation cnmInstrumentation = null;
    private Object clientContext;
    private volatile boolean _closed = false;

    public void clientCreated(AsyncHttpClient client, Materializer mat) {
        cnmInstrumentation = InstrumentedAhcWSClient.findInstrumentation(mat);
        if (cnmInstrumentation != null) {
            clientContext = cnmInstrumentation.clientCreated();
        }
        // Clearing the flag lets the next aroundClose report this newly created client as
        // destroyed.
        _closed = false;
    }

    CompletionStage<StandaloneWSResponse> execute(Request request) {
        Promise<StandaloneWSResponse> scalaPromise = Promise$.MODULE$.apply();
        // Read once into a local so that the request hook and the completion handler use the same
        // instrumentation, even if clientCreated replaces the field meanwhile.
        PlayWSInstrumentation cnmInst = cnmInstrumentation;
        Object reqCtx = null;
        Request effectiveRequest = request;
        if (cnmInst != null) {
            String requestName = ClientContext.requestName();
            HttpRequestImpl req = new HttpRequestImpl(request, requestName);
            reqCtx = cnmInst.clientRequest(req, clientContext);
            // Headers the instrumentation added during clientRequest exist only in the rebuilt
            // request, so that request is sent instead of the input.
            effectiveRequest = req.getRequest();
        }
        try {
            asyncHttpClient.executeRequest(effectiveRequest, new AsyncCompletionHandlerImpl(scalaPromise, cnmInst, reqCtx));
        } catch (RuntimeException exception) {
            scalaPromise.failure(exception);
        }
        return FutureConverters.toJava(scalaPromise.future());
    }

    public void aroundClose() throws IOException {
        try {
            OriginalMethod.callVoid();
        } finally {
            // only the first close reports the client as destroyed
            boolean firstClose = false;
            // Test-and-set under the lock: when two closes run concurrently, only one of them sees
            // _closed as false.
            synchronized (this) { firstClose = !_closed; _closed = true; }
            if (firstClose) {
                if (cnmInstrumentation != null) {
                    cnmInstrumentation.clientDestroyed(clientContext);
                }
            }
        }
    }

    public void close() throws IOException { }
}

/*
 * Play WS instrumentation that prints each lifecycle event and passes contexts from hook to hook.
 * clientCreated returns a numbered client name, and clientRequest adds the X-Instrumented header
 * and returns the request path as its context. clientResponse prints either the status or the
 * failure and returns that same context, while completion and destruction print the context they
 * receive.
 */
package examples.playws;

import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.HttpResponse;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;

/**
 * Prints each call, and adds a header to each request.
 */
public class PrintingInstrumentation extends PlayWSInstrumentation {
    /**
     * Read and incremented only inside the synchronized clientCreated, so clients created at the
     * same time still get distinct numbers.
     */
    private int clients = 0;

    @Override
    public synchronized Object clientCreated() {
        String client = "client-" + ++clients;
        System.out.println("clientCreated: " + client);
        return client;
    }

    @Override
    public Object clientRequest(HttpRequest request, Object clientContext) {
        System.out.println("clientRequest: " + request.getMethod() + " " + request.getUri()
                + " name=" + request.getRequestName() + " (" + clientContext + ")");
        // The example server echoes this header, so "yes" in a response body shows the header went
        // out.
        request.addHeader("X-Instrumented", "yes");
        // The path, such as /first, becomes the request context that clientResponse later prints.
        return request.getUri().getPath();
    }

    @Override
    public Object clientResponse(HttpResponse response, Object requestContext) {
        // isResponse is false when the request failed, and then the exception is printed in place
        // of a status.
        if (response.isResponse()) {
            System.out.println("clientResponse: " + response.getResponseCode() + " for " + requestContext);
        } else {
            System.out.println("clientResponse: failed for " + requestContext + ": " + response.getException());
        }
        return requestContext;
    }

    @Override
    public void clientResponseCompleted(Object responseContext) {
        System.out.println("clientResponseCompleted: " + responseContext);
    }

    @Override
    public void clientDestroyed(Object clientContext) {
        System.out.println("clientDestroyed: " + clientContext);
    }
}

package cinnamon.instrument.opentracing;

import io.opentracing.SpanContext;
import io.opentracing.Tracer;

public class ExtendedTracerSPI {
    public interface Interceptor {
        SpanContext newContextCreated(SpanContext parent);
    }

    // Single shared interceptor; the tracer argument is not used to select one.
    private static Interceptor interceptor = null;

    /**
     * Returns null until setInterceptor is called; callers must handle the absent case.
     */
    public static Interceptor getInterceptor(Tracer tracer) {
        return interceptor;
    }

    /**
     * Overwrites any previous interceptor for all tracers; passing null removes it.
     */
    public static void setInterceptor(Tracer tracer, Interceptor interceptor) {
        ExtendedTracerSPI.interceptor = interceptor;
    }
}

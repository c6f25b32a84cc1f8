/*
 * Wraps span-context creation in a tracer's span builder so that an interceptor registered for
 * that tracer can substitute the new context.
 */
package io.jaegertracing.internal;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.opentracing.ExtendedTracerSPI;

import io.opentracing.Tracer;

public abstract class JaegerTracer implements Tracer {

    public abstract class SpanBuilder implements Tracer.SpanBuilder {

        // Runs the original method, then lets a registered interceptor replace the new context.
        private JaegerSpanContext aroundCreateNewContext() {
            JaegerSpanContext context = (JaegerSpanContext) OriginalMethod.callTyped();

            // The interceptor is looked up per enclosing tracer instance, so a tracer with no
            // registered interceptor gets null here.
            ExtendedTracerSPI.Interceptor interceptor = ExtendedTracerSPI.getInterceptor(JaegerTracer.this);
            if (interceptor != null) {
                return (JaegerSpanContext) interceptor.newContextCreated(context);
            } else {
                // With no interceptor, the original context is returned unchanged.
                return context;
            }
        }
    }
}

/*
 * Builds a Jaeger tracer that samples every span and reports in memory. It sets an interceptor
 * that adds a baggage item to each new context, and prints whether the started root span carries
 * that item.
 */
package examples.jaeger;

import cinnamon.instrument.opentracing.ExtendedTracerSPI;
import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

/**
 * An application whose interceptor replaces each new context by one with a baggage item.
 */
public class ReplacingInterceptorApp {
    public static void main(String[] args) {
        JaegerTracer tracer = new JaegerTracer.Builder("replacing")
                .withSampler(new ConstSampler(true)).withReporter(new InMemoryReporter()).build();
        // The interceptor's return value replaces the new context, so the printed "yes" shows that
        // its answer was used.
        ExtendedTracerSPI.setInterceptor(tracer, parent ->
                ((JaegerSpanContext) parent).withBaggageItem("replaced", "yes"));
        JaegerSpan span = tracer.buildSpan("root").start();
        System.out.println("baggage: " + span.context().getBaggageItem("replaced"));
    }
}

/*
 * Builds a Jaeger tracer that samples every span and reports into memory, registers an interceptor
 * through ExtendedTracerSPI, and starts three spans: two roots and one child of the first. Each
 * context the interceptor receives is recorded in returned. The loop uses that list to mark spans
 * whose context came from the interceptor, and its size is printed last. When the interceptor type
 * cannot be loaded, the NoClassDefFoundError is caught and the spans are still started.
 */
package examples.jaeger;

import cinnamon.instrument.opentracing.ExtendedTracerSPI;
import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;
import io.opentracing.SpanContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Jaeger tracer, registers an interceptor for new span contexts (which the agent makes
 * Jaeger call), and starts two root spans and a child.
 */
public class JaegerExample {
    public static void main(String[] args) {
        JaegerTracer tracer = new JaegerTracer.Builder("example")
                .withSampler(new ConstSampler(true))
                .withReporter(new InMemoryReporter())
                .build();

        // Filled from inside the interceptor and read back by the span loop and the final count.
        List<SpanContext> returned = new ArrayList<>();
        try {
            ExtendedTracerSPI.setInterceptor(tracer, parent -> {
                System.out.println("interceptor: " + parent);
                returned.add(parent);
                return parent;
            });
        } catch (NoClassDefFoundError e) {
            System.out.println("no interceptor: the tracer is not instrumented");
        }

        JaegerSpan first = tracer.buildSpan("first").start();
        JaegerSpan child = tracer.buildSpan("child").asChildOf(first).start();
        JaegerSpan second = tracer.buildSpan("second").start();
        // Spans are finished in start order, so the parent finishes before its child.
        for (JaegerSpan span : new JaegerSpan[]{first, child, second}) {
            System.out.println("span " + span.getOperationName() + ": " + span.context()
                    + (returned.contains(span.context()) ? " (from interceptor)" : ""));
            span.finish();
        }
        // The agent tests look for a count of 2 here when the tracer is instrumented.
        System.out.println("interceptor calls: " + returned.size());
        tracer.close();
    }
}

/*
 * Supplies the single TransformerAdder that the Jaeger filter runs. It registers a transform of
 * JaegerTracer$SpanBuilder that wraps its createNewContext method, selected by name, an empty
 * second argument and a JaegerSpanContext object return type, using the version-specific
 * instrumenter data.
 */
package cinnamon.agent.jaeger;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class JaegerSpanBuilderInstrumenter {

    public static final String JAEGER_TRACER = "io/jaegertracing/internal/JaegerTracer";
    public static final String JAEGER_SPAN_BUILDER = "io/jaegertracing/internal/JaegerTracer$SpanBuilder";
    public static final String JAEGER_SPAN_CONTEXT = "io/jaegertracing/internal/JaegerSpanContext";
    public static final String TRACER_SPI = "cinnamon/instrument/opentracing/ExtendedTracerSPI";
    public static final String TRACER_SPI_INTERCEPTOR = TRACER_SPI + "$Interceptor";

    /**
     * data is the JaegerInstrumenterData chosen by selectFor, handed in by the filter together
     * with the builder returned by earlier adders.
     */
    public static final TransformerAdder<JaegerInstrumenter.JaegerInstrumenterData> instance = (tb, data) -> tb
            .transform(
                    JAEGER_SPAN_BUILDER,
                    Helpers.wrapMethod(
                            data,
                            Helpers.method(
                                    "createNewContext",
                                    "",
                                    Helpers.objectType(JAEGER_SPAN_CONTEXT)
                            )
                    )
            );
}

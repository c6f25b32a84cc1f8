package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class HttpMessageInstrumenter {
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder;

    private HttpMessageInstrumenter() { }
}

package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class GraphInterpreterInstrumenter {
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder;

    private GraphInterpreterInstrumenter() { }
}

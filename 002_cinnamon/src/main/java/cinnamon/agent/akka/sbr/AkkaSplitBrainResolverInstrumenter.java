package cinnamon.agent.akka.sbr;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Named by the agent, but what it instruments is not part of this source: it registers nothing.
 */
public final class AkkaSplitBrainResolverInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;

    private AkkaSplitBrainResolverInstrumenter() { }
}

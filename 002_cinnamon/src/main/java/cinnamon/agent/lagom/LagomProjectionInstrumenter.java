package cinnamon.agent.lagom;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Named by the agent, but what it instruments is not part of this source: it registers nothing.
 */
public final class LagomProjectionInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;

    private LagomProjectionInstrumenter() { }
}

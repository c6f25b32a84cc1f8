package cinnamon.agent.play.core.server;

import cinnamon.agent.play.PlayInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class AkkaHttpServerInstrumenter {
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder;

    private AkkaHttpServerInstrumenter() { }
}

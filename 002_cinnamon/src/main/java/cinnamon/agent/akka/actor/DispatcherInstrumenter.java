package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class DispatcherInstrumenter {
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder;

    private DispatcherInstrumenter() { }
}

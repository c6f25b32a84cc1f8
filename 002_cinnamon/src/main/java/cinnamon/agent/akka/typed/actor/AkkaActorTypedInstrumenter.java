package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Named by the agent, but what it instruments is not part of this source: it registers nothing.
 */
public final class AkkaActorTypedInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;

    private AkkaActorTypedInstrumenter() { }
}

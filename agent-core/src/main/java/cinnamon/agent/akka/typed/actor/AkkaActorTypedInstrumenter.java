package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Registers no filter and so no transformations: it hands the builder back as it is.
 */
public final class AkkaActorTypedInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;
}

package cinnamon.agent.akka.remote;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Registers no filter and so no transformations: it hands the builder back as it is.
 */
public final class AkkaRemoteInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;
}

package cinnamon.agent.akka.sbr;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Registers no filter and so no transformations: it hands the builder back as it is.
 */
public final class AkkaSplitBrainResolverInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;
}

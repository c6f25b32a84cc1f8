package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class GraphStageInstrumenter {
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder;
}

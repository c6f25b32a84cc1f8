package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class AskPatternInstrumenter {
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder;
}

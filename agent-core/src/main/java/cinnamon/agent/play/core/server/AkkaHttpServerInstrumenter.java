package cinnamon.agent.play.core.server;

import cinnamon.agent.play.PlayInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class AkkaHttpServerInstrumenter {
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder;
}

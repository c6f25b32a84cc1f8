package cinnamon.agent.play.api.routing;

import cinnamon.agent.play.PlayInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class HandlerDefInstrumenter {
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder;
}

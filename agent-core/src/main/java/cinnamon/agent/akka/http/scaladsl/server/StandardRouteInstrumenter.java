package cinnamon.agent.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class StandardRouteInstrumenter {
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder;
}

package cinnamon.agent.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class StandardRouteInstrumenter {
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder;

    private StandardRouteInstrumenter() { }
}

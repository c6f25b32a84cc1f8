package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class PoolInterfaceInstrumenter {
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder;
}

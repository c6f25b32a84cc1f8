package cinnamon.agent.scala.future;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class TryInstrumenter {
    public static final TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance = (builder, data) -> builder;
}

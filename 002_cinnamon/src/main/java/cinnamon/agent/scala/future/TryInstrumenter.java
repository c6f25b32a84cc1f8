package cinnamon.agent.scala.future;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class TryInstrumenter {
    public static final TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance = (builder, data) -> builder;

    private TryInstrumenter() { }
}

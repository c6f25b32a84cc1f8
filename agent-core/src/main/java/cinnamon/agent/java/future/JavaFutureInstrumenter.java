package cinnamon.agent.java.future;

import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Registers no filter and so no transformations: it hands the builder back as it is.
 */
public final class JavaFutureInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder;
}

/*
 * Replaces the no-argument apply factory on the ContextPropagation companion object while keeping
 * the original method, and adds the InstrumentedContextPropagation class in the same transform
 * chain.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments ContextPropagation creation, adding the InstrumentedContextPropagation class
 */
public class ContextPropagationInstrumenter {

    private static final String
            CONTEXT_PROPAGATION_OBJECT             = "akka/stream/impl/ContextPropagation$",
            APPLY                                  = "apply()Lakka/stream/impl/ContextPropagation;",
            INSTRUMENTED_CONTEXT_PROPAGATION       = "akka/stream/impl/InstrumentedContextPropagation";

    /**
     * Only one class is transformed here; the replacement runs first and the added class follows
     * through andThen.
     */
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
            .transform(CONTEXT_PROPAGATION_OBJECT,
                    Helpers.replaceMethodAndKeepOriginal(data, APPLY)
                            .andThen(Helpers.addClasses(data, INSTRUMENTED_CONTEXT_PROPAGATION))
            );
}

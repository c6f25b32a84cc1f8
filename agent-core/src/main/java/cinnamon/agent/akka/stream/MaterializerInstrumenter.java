package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds the Akka Streams module's check method to Materializer, and creates the instrumentation
 * named in its actor system's config when a materializer is made.
 */
public class MaterializerInstrumenter {
    private static final String MATERIALIZER = "akka/stream/Materializer";

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
            .transform(MATERIALIZER, Helpers.addMethod(data, MATERIALIZER, "cnmHasInstrumentation()Z")
                    .andThen(Helpers.insertInitialization(data, MATERIALIZER, "cnmCreateInstrumentation")));
}

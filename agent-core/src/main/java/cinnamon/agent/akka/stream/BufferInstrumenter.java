/*
 * Swaps the apply factory methods of the Buffer and FixedSizeBuffer companion objects through
 * replaceMethodAndKeepOriginal. It also adds the InstrumentedBuffer, InstrumentedFixedSizeBuffer
 * and InstrumentedBufferElement classes within the same transforms.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;

/**
 * Instruments Buffer and FixedSizeBuffer creation, adding the instrumented buffer classes
 */
public class BufferInstrumenter {

    private static final String
            BUFFER_OBJECT                    = "akka/stream/impl/Buffer$",
            APPLY                            = "apply(II)Lakka/stream/impl/Buffer;",
            INSTRUMENTED_BUFFER              = "akka/stream/impl/InstrumentedBuffer",
            INSTRUMENTED_BUFFER_ELEMENT      = "akka/stream/impl/InstrumentedBufferElement",
            FIXED_SIZE_BUFFER_OBJECT         = "akka/stream/impl/FixedSizeBuffer$",
            FIXED_SIZE_BUFFER_OBJECT_APPLY   = "apply(I)Lakka/stream/impl/FixedSizeBuffer$FixedSizeBuffer;",
            INSTRUMENTED_FIXED_SIZE_BUFFER   = "akka/stream/impl/InstrumentedFixedSizeBuffer";

    /**
     * The Buffer$ chain passes FIXED_SIZE_BUFFER_OBJECT to addClasses after its two-class list,
     * while the FixedSizeBuffer$ chain adds its classes directly; InstrumentedBufferElement is
     * named in both chains. APPLY takes two ints, whereas the fixed-size apply takes one int and
     * returns the nested FixedSizeBuffer type.
     */
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
            .transform(BUFFER_OBJECT,
                    Helpers.replaceMethodAndKeepOriginal(data, APPLY)
                            .andThen(Helpers.addClasses(data, Arrays.asList(INSTRUMENTED_BUFFER, INSTRUMENTED_BUFFER_ELEMENT), FIXED_SIZE_BUFFER_OBJECT))
            )
            .transform(FIXED_SIZE_BUFFER_OBJECT,
                    Helpers.replaceMethodAndKeepOriginal(data, FIXED_SIZE_BUFFER_OBJECT_APPLY)
                            .andThen(Helpers.addClasses(data, INSTRUMENTED_FIXED_SIZE_BUFFER, INSTRUMENTED_BUFFER_ELEMENT))
            );
}

package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Named by its module, but what it instruments is not part of this source: it adds no
 * transformations.
 */
public final class MaterializerInstrumenter {
    public static final TransformerAdder<AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder;

    private MaterializerInstrumenter() { }
}

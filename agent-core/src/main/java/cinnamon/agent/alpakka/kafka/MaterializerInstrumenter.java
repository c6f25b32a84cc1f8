package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.TransformerAdder;

/**
 * Registers no transformations: it hands the builder back as it is.
 */
public class MaterializerInstrumenter {
    public static final TransformerAdder<AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder;
}

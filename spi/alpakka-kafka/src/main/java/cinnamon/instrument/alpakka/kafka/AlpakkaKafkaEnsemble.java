package cinnamon.instrument.alpakka.kafka;

/**
 * Named by the Alpakka Kafka module; what it does is not part of this source.
 */
public class AlpakkaKafkaEnsemble {
}

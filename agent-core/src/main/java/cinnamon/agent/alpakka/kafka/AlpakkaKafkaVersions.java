/*
 * Version thresholds that the Alpakka Kafka instrumentation compares against.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.Version;

public final class AlpakkaKafkaVersions {
    public static final Version ALPAKKA_KAFKA_11x = new Version("1.1");

    public static final Version ALPAKKA_KAFKA_20 = new Version("2.0");

    private AlpakkaKafkaVersions() {
    }
}

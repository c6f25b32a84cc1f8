/*
 * Registers bytecode transformations on the Kafka producer stage logic classes so that their calls
 * to the Kafka Producer.send method go to a static CinnamonProducer.send instead. The nested
 * holder classes only build JVM internal names, type descriptors and method descriptors. These
 * strings are fed into Helpers.redirectCallStatically, which gets the class to transform, the
 * method to search, the call to replace, extra loads and the static target. The choice of one
 * lambda method depends on the library version carried by the instrumenter data.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.VOID_TYPE;
import static cinnamon.agent.core.util.Helpers.VarInsn.aload;
import static cinnamon.agent.core.util.Helpers.method;
import static cinnamon.agent.core.util.Helpers.objectType;

public class ProducerStageInstrumenter {
    /**
     * Four transforms, two per stage logic class: one for the named produce method and one for the
     * compiled lambda that also calls send. Only the first transform of each pair chains
     * Helpers.addClasses for CinnamonProducer, its companion object and its callback class, so
     * those are added once per target class. The last lambda descriptor is built inline from the
     * class type, SendMultiCallback and ProducerRecord, and returns a Java Future rather than a
     * Scala one.
     */
    public static final TransformerAdder<AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder
        .transform(
            DefaultProducerStageLogic.name,
            Helpers.redirectCallStatically(
                data,
                DefaultProducerStageLogic.name, DefaultProducerStageLogic.produce, Producer.name, Producer.send,
                DefaultProducerStageLogic.loadThis, CinnamonProducer.name, CinnamonProducer.send
            ).andThen(Helpers.addClasses(data, CinnamonProducer.name, CinnamonProducer.companionObject, CinnamonProducer.CinnamonCallback.name))
        ).transform(
            DefaultProducerStageLogic.name,
            Helpers.redirectCallStatically(
                data,
                DefaultProducerStageLogic.name, DefaultProducerStageLogic.multiMethod(data), Producer.name, Producer.send,
                DefaultProducerStageLogic.loadThis, CinnamonProducer.name, CinnamonProducer.send
            )
        ).transform(
            CommittingProducerSinkStageLogic.name,
            Helpers.redirectCallStatically(
                data,
                CommittingProducerSinkStageLogic.name, CommittingProducerSinkStageLogic.produce, Producer.name, Producer.send,
                CommittingProducerSinkStageLogic.loadThis, CinnamonProducer.name, CinnamonProducer.send
            ).andThen(Helpers.addClasses(data, CinnamonProducer.name, CinnamonProducer.companionObject, CinnamonProducer.CinnamonCallback.name))
        ).transform(
            CommittingProducerSinkStageLogic.name,
            Helpers.redirectCallStatically(
                data,
                CommittingProducerSinkStageLogic.name,
                method("$anonfun$produce$1", CommittingProducerSinkStageLogic.type + CommittingProducerSinkStageLogic.SendMultiCallback.type + ProducerRecord.type, JavaFuture.type),
                Producer.name,
                Producer.send,
                CommittingProducerSinkStageLogic.loadThis,
                CinnamonProducer.name,
                CinnamonProducer.send
            )
        );

    static class GraphStageLogic {
        static final String name = "akka/stream/stage/GraphStageLogic";
        static final String type = objectType(GraphStageLogic.name);
    }

    static class ProducerMessage {
        static final String name = "akka/kafka/ProducerMessage";

        static class Envelope {
            static final String name = ProducerMessage.name + "$Envelope";
            static final String type = objectType(Envelope.name);
        }
    }

    static class ProducerRecord {
        static final String name = "org/apache/kafka/clients/producer/ProducerRecord";
        static final String type = objectType(ProducerRecord.name);
    }

    static class Callback {
        static final String name = "org/apache/kafka/clients/producer/Callback";
        static final String type = objectType(Callback.name);
    }

    static class JavaFuture {
        static final String name = "java/util/concurrent/Future";
        static final String type = objectType(JavaFuture.name);
    }

    static class Producer {
        static final String name = "org/apache/kafka/clients/producer/Producer";
        static final String type = objectType(Producer.name);
        /**
         * Descriptor of the instance method being replaced: it takes (ProducerRecord, Callback)
         * and returns a Java Future; the receiver is not part of the descriptor.
         */
        static final String send = method("send", ProducerRecord.type + Callback.type, JavaFuture.type);
    }

    static class CinnamonProducer {
        static final String name = "akka/kafka/internal/CinnamonProducer";
        static final String companionObject = "akka/kafka/internal/CinnamonProducer$";
        /**
         * The static replacement takes the original receiver first, then the same two arguments,
         * then one extra GraphStageLogic argument. That fourth value is the one pushed by each
         * stage logic's loadThis, so the descriptor and loadThis must change together.
         */
        static final String send = method("send", Producer.type + ProducerRecord.type + Callback.type + GraphStageLogic.type, JavaFuture.type);

        static class CinnamonCallback {
            /**
             * Appends directly to the companion name, giving
             * "akka/kafka/internal/CinnamonProducer$CinnamonCallback".
             */
            static final String name = CinnamonProducer.companionObject + "CinnamonCallback";
        }
    }

    static class ScalaFuture {
        static final String name = "scala/concurrent/Future";
        static final String type = objectType(ScalaFuture.name);
    }

    static class DefaultProducerStageLogic {
        static final String name = "akka/kafka/internal/DefaultProducerStageLogic";
        static final String type = objectType(DefaultProducerStageLogic.name);
        static final String produce = method("produce", ProducerMessage.Envelope.type, VOID_TYPE);
        /**
         * Pushes local slot 0, which in an instance method is this, and it becomes the
         * GraphStageLogic argument of the static send.
         */
        static final Helpers.VarInsn[] loadThis = new Helpers.VarInsn[]{aload(0)};

        /**
         * Picks the compiled lambda that calls send, which takes (DefaultProducerStageLogic,
         * ProducerRecord) and returns a Scala Future. Versions ordered below ALPAKKA_KAFKA_20 use
         * the suffix $2; that version and any later one use $1.
         */
        static String multiMethod(AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData data) {
            if (data.getAlpakkaKafkaVersion().compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_20) < 0) {
                return method("$anonfun$produce$2", type + ProducerRecord.type, ScalaFuture.type);
            } else {
                return method("$anonfun$produce$1", type + ProducerRecord.type, ScalaFuture.type);
            }
        }
    }

    static class CommittingProducerSinkStageLogic {
        static final String name = "akka/kafka/internal/CommittingProducerSinkStageLogic";
        static final String type = objectType(CommittingProducerSinkStageLogic.name);
        /**
         * Turns slashes into dollars and appends "$$", giving
         * "akka$kafka$internal$CommittingProducerSinkStageLogic$$". Prefixed with that, produce
         * becomes the name-mangled form of the method that the transform searches.
         */
        static final String namePrefix = CommittingProducerSinkStageLogic.name.replace('/', '$') + "$$";
        static final String produce = method(CommittingProducerSinkStageLogic.namePrefix + "produce", ProducerMessage.Envelope.type, VOID_TYPE);
        static final Helpers.VarInsn[] loadThis = new Helpers.VarInsn[]{aload(0)};

        /**
         * Only its type descriptor is used, as the second parameter of the lambda redirected in
         * the last transform.
         */
        static class SendMultiCallback {
            static final String name = CommittingProducerSinkStageLogic.name + "$SendMultiCallback";
            static final String type = objectType(SendMultiCallback.name);
        }
    }
}

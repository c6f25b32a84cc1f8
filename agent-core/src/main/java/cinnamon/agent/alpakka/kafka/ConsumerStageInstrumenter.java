/*
 * Rewrites the pump method of two Alpakka Kafka consumer stage logics so that its calls to push go
 * to an added cnmPush method. That method gets the same outlet and element plus the value in local
 * slot 2 as a ConsumerRecord. For the sub-source stage, both the class and the mangled pump name
 * depend on whether the version is below 2.0.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData;
import cinnamon.agent.core.util.Helpers.VarInsn;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.alpakka.kafka.AlpakkaKafkaVersions.ALPAKKA_KAFKA_20;
import static cinnamon.agent.core.util.Helpers.*;

public class ConsumerStageInstrumenter {
    public static final TransformerAdder<AlpakkaKafkaInstrumenterData> instance = (tb, data) -> tb
            // BaseSingleSourceLogic
            .transform(BaseSingleSourceLogic.name,
                    addMethod(data, BaseSingleSourceLogic.cnmPush)
                            .andThen(redirectCall(data, BaseSingleSourceLogic.name, BaseSingleSourceLogic.pump,
                                    BaseSingleSourceLogic.name, BaseSingleSourceLogic.push,
                                    BaseSingleSourceLogic.loadRecord, BaseSingleSourceLogic.cnmPush)))

            // SubSourceStageLogic
            .transform(SubSourceStageLogic.className(data),
                    addMethod(data, SubSourceStageLogic.name, SubSourceStageLogic.cnmPush)
                            .andThen(redirectCall(data, SubSourceStageLogic.className(data), SubSourceStageLogic.pump(data),
                                    SubSourceStageLogic.className(data), SubSourceStageLogic.push,
                                    SubSourceStageLogic.loadRecord, SubSourceStageLogic.cnmPush)));

    /**
     * Internal name and descriptor shared by the push and cnmPush signatures below.
     */
    static class Outlet {
        static final String name = "akka/stream/Outlet";
        static final String type = objectType(name);
    }

    static class ConsumerRecord {
        static final String name = "org/apache/kafka/clients/consumer/ConsumerRecord";
        static final String type = objectType(name);
    }

    static class BaseSingleSourceLogic {
        static final String name = "akka/kafka/internal/BaseSingleSourceLogic";

        /**
         * Turns slashes into dollars and appends "$$", so pump becomes
         * akka$kafka$internal$BaseSingleSourceLogic$$pump.
         */
        static final String namePrefix = name.replace('/', '$') + "$$";
        static final String pump = method(namePrefix + "pump", "", VOID_TYPE);
        static final String push = method("push", Outlet.type + OBJECT_TYPE, VOID_TYPE);
        static final String cnmPushArgs = Outlet.type + OBJECT_TYPE + ConsumerRecord.type;
        /**
         * cnmPush takes push's two arguments plus a ConsumerRecord. AlpakkaKafkaInstrumenter also
         * uses it as the check method that gates all instrumentation.
         */
        static final String cnmPush = method("cnmPush", cnmPushArgs, VOID_TYPE);
        /**
         * Loads local slot 2 of pump as the ConsumerRecord argument, so it depends on pump keeping
         * the record in that slot at each push call.
         */
        static final VarInsn[] loadRecord = new VarInsn[]{VarInsn.aload(2)};
    }

    static class SubSourceStageLogic {
        static final String stageName = "akka/kafka/internal/SubSourceStage";
        static final String stageNamePrefix = stageName.replace('/', '$');
        static final String name = "akka/kafka/internal/SubSourceStageLogic";
        // Before 2.0 the stage logic is an anonymous class inside SubSourceStage
        static String className(AlpakkaKafkaInstrumenterData data) {
            return data.getAlpakkaKafkaVersion().compareTo(ALPAKKA_KAFKA_20) < 0
                ? stageName + "$$anon$3"
                : name;
        }
        /**
         * Below 2.0 the name is akka$kafka$internal$SubSourceStage$$anon$$pump; from 2.0,
         * appending "Logic" to the prefix gives akka$kafka$internal$SubSourceStageLogic$$pump.
         */
        static String pump(AlpakkaKafkaInstrumenterData data) {
            return data.getAlpakkaKafkaVersion().compareTo(ALPAKKA_KAFKA_20) < 0
                ? method(stageNamePrefix + "$$anon$$pump", "", VOID_TYPE)
                : method(stageNamePrefix + "Logic$$pump", "", VOID_TYPE);
        }

        static final String push = method("push", Outlet.type + OBJECT_TYPE, VOID_TYPE);
        static final String cnmPushArgs = Outlet.type + OBJECT_TYPE + ConsumerRecord.type;
        static final String cnmPush = method("cnmPush", cnmPushArgs, VOID_TYPE);
        /**
         * Same slot-2 assumption as for BaseSingleSourceLogic, applied to the sub-source pump in
         * both class layouts.
         */
        static final VarInsn[] loadRecord = new VarInsn[]{VarInsn.aload(2)};
    }

}

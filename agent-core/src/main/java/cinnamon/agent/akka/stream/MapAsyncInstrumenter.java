/*
 * Adds a cnmDequeueContext method to MapAsync$Holder and instruments MapAsync's anonymous stage
 * logic where its push method dequeues from akka.stream.impl.Buffer, chaining a call to that new
 * method. The anonymous class name and the push method name both differ across Akka versions, so
 * versionedStrings resolves them first and the instance lambda reads the results from the map.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncInstrumenter {

    private static final String
            MAP_ASYNC                    = "akka/stream/impl/fusing/MapAsync",
            MAP_ASYNC_HOLDER             = "akka/stream/impl/fusing/MapAsync$Holder",
            MAP_ASYNC_LOGIC              = "map-async-logic",
            MAP_ASYNC_LOGIC_250_257      = "akka/stream/impl/fusing/MapAsync$$anon$23",
            MAP_ASYNC_LOGIC_258_259      = "akka/stream/impl/fusing/MapAsync$$anon$24",
            MAP_ASYNC_LOGIC_2510_2518    = "akka/stream/impl/fusing/MapAsync$$anon$25",
            MAP_ASYNC_LOGIC_2519_25X_212 = "akka/stream/impl/fusing/MapAsync$$anon$30",
            MAP_ASYNC_ANON               = "akka/stream/impl/fusing/MapAsync$$anon",
            PUSH_NEXT                    = "push-next",
            PUSH_ONE                     = "pushOne",
            PUSH_ONE_METHOD              = "pushOne()V",
            PUSH_NEXT_IF_POSSIBLE        = "pushNextIfPossible",
            BUFFER                       = "akka/stream/impl/Buffer",
            DEQUEUE                      = "dequeue()Ljava/lang/Object;",
            CNM_DEQUEUE_CONTEXT          = "cnmDequeueContext()" + Helpers.objectType(MAP_ASYNC_HOLDER);

    /**
     * Shared empty array passed as the int[] argument of insertChainCall, so no positions are
     * supplied.
     */
    private static final int[] 
            NO_ALOADS = new int[0];

    /**
     * Picks the logic class through a cascade of thresholds. A version below AKKA_258_VERSION gets
     * anon$23, one below AKKA_2510_VERSION gets anon$24, one below AKKA_2519_VERSION gets anon$25,
     * and any later version gets anon$30. The push method is pushOne()V below AKKA_255_VERSION.
     * Newer versions ask cinnamon.agent.core.scala.Class, built from the Scala version and the
     * anon prefix, for pushOne or, from AKKA_258_VERSION on, pushNextIfPossible.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> map = new HashMap<>();

        // Handle change of anon class name in MapAsync
        map.put(MAP_ASYNC_LOGIC,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0
                    ? MAP_ASYNC_LOGIC_250_257 :
                        data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0
                                ? MAP_ASYNC_LOGIC_258_259 :
                                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0
                                        ? MAP_ASYNC_LOGIC_2510_2518 : MAP_ASYNC_LOGIC_2519_25X_212
        );

        // Handle change of push method name in MapAsync
        map.put(PUSH_NEXT,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_255_VERSION) < 0
                    ? PUSH_ONE_METHOD
                    : data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0
                        ? new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getReachablePrivateMethod(PUSH_ONE)
                        : new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getPublicToPrivateMethod(PUSH_NEXT_IF_POSSIBLE)
        );

        return map;
    }

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {
        Map<String, String> map = versionedStrings(data);
        // The inserted call targets CNM_DEQUEUE_CONTEXT on MAP_ASYNC_HOLDER, the method the first
        // transform adds, so both uses share one descriptor constant. The call is keyed on
        // Buffer.dequeue()Ljava/lang/Object; inside the resolved push method.
        return builder
                .transform(MAP_ASYNC_HOLDER, Helpers.addMethod(data, CNM_DEQUEUE_CONTEXT))
                .transform(map.get(MAP_ASYNC_LOGIC), Helpers.insertChainCall(
                        data,
                        map.get(MAP_ASYNC_LOGIC), map.get(PUSH_NEXT),
                        BUFFER, DEQUEUE, MAP_ASYNC_HOLDER, NO_ALOADS,
                        MAP_ASYNC_HOLDER, CNM_DEQUEUE_CONTEXT
                ));
    };
}

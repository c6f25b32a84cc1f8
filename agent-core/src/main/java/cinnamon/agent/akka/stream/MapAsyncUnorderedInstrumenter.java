/*
 * Rewrites the futureCompleted method of MapAsyncUnordered's anonymous stage logic through
 * replaceMethodAndKeepOriginal, with the anon$1 class as source and Helpers.APPEND_ORIGINAL as
 * mode. The target class name depends on the Akka version, while the source class name stays
 * fixed.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncUnorderedInstrumenter {

    /**
     * FUTURE_COMPLETED_ARGS and FUTURE_COMPLETED_RESULT split the method descriptor into a single
     * scala.util.Try parameter and a void return.
     */
    private static final String
            MAP_ASYNC_UNORDERED                     = "akka/stream/impl/fusing/MapAsyncUnordered",
            MAP_ASYNC_UNORDERED_LOGIC               = "map-async-unordered-logic",
            MAP_ASYNC_UNORDERED_LOGIC_250_257       = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$24",
            MAP_ASYNC_UNORDERED_LOGIC_258_259       = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$25",
            MAP_ASYNC_UNORDERED_LOGIC_2510_2518     = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$26",
            MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212  = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$31",
            MAP_ASYNC_UNORDERED_LOGIC_SOURCE        = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$1",
            MAP_ASYNC_UNORDERED_ANON                = "akka/stream/impl/fusing/MapAsyncUnordered$$anon",
            FUTURE_COMPLETED                        = "futureCompleted",
            FUTURE_COMPLETED_ARGS                   = "Lscala/util/Try;",
            FUTURE_COMPLETED_RESULT                 = "V";

     /**
      * Maps the logic key to the anonymous class numbered for the Akka version. For instance, a
      * version at or above AKKA_2510_VERSION but below AKKA_2519_VERSION resolves to anon$26, and
      * anything at AKKA_2519_VERSION or later resolves to anon$31.
      */
     private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> map = new HashMap<>();

        // Handle change of anon class name in MapAsyncUnordered
        map.put(MAP_ASYNC_UNORDERED_LOGIC,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0
                        ? MAP_ASYNC_UNORDERED_LOGIC_250_257 :
                        data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0
                                ? MAP_ASYNC_UNORDERED_LOGIC_258_259 :
                                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0
                                        ? MAP_ASYNC_UNORDERED_LOGIC_2510_2518 : MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212
        );

        return map;
    }

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {
        Map<String, String> map = versionedStrings(data);
        // The method name comes from cinnamon.agent.core.scala.Class, built from the Scala version
        // and the anon class prefix and queried with futureCompleted, its Try argument and void
        // result. The Scala version in data therefore affects which name is rewritten.
        return builder
                .transform(map.get(MAP_ASYNC_UNORDERED_LOGIC),
                        Helpers.replaceMethodAndKeepOriginal(
                                data,
                                MAP_ASYNC_UNORDERED_LOGIC_SOURCE, Helpers.APPEND_ORIGINAL,
                                new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_UNORDERED_ANON).getPublicToPrivateMethod(FUTURE_COMPLETED, FUTURE_COMPLETED_ARGS, FUTURE_COMPLETED_RESULT)
                        )
                );
    };
}

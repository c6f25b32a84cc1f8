/*
 * Registers bytecode transforms on Akka Stream's actor-based interpreter so that async inputs and
 * the events crossing actor boundaries carry extra context. versionedStrings first chooses the
 * version-dependent descriptors, and the instance lambda reads them from that map while wiring
 * transforms into the builder it receives. GraphInterpreterShell$AsyncInput gets its own chain.
 * That chain uses insertBeforeAndAfterCall with BEFORE_RUN_ASYNC_INPUT and AFTER_RUN_ASYNC_INPUT
 * at the runAsyncInput call inside GraphInterpreter's execute(I)I. Six boundary event classes
 * share one chain that draws on INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, and the builder is returned so
 * further adders can keep chaining.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.datastructure.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BoundaryEventInstrumenter {

    /**
     * Internal class names in slash form and JVM descriptors. The lowercase hyphenated values such
     * as ASYNC_INPUT_INIT_PARAMS, RUN_ASYNC_INPUT and CANCEL_INIT_PARAMS are only lookup keys into
     * the versionedStrings map, while their suffixed siblings hold the actual per-version
     * descriptors. In REQUEST_MORE_INIT_PARAMS the trailing J is the descriptor for a long
     * parameter, and EXECUTE names a method taking an int and returning an int.
     */
    private static final String
            // Classes
            GRAPH_INTERPRETER                 = "akka/stream/impl/fusing/GraphInterpreter",
            GRAPH_INTERPRETER_SHELL           = "akka/stream/impl/fusing/GraphInterpreterShell",
            ACTOR_GRAPH_INTERPRETER           = "akka/stream/impl/fusing/ActorGraphInterpreter",
            BATCHING_ACTOR_INPUT_BOUNDARY     = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary",
            ACTOR_OUTPUT_BOUNDARY             = "akka/stream/impl/fusing/ActorGraphInterpreter$ActorOutputBoundary",
            GRAPH_STAGE_LOGIC                 = "akka/stream/stage/GraphStageLogic",
            PROMISE                           = "scala/concurrent/Promise",
            FUNCTION1                         = "scala/Function1",
            THROWABLE                         = "java/lang/Throwable",
            SUBSCRIPTION                      = "org/reactivestreams/Subscription",
            // Other constants
            CONTEXT_FIELD                     = "cnmContext",
            INITIALIZE_CONTEXT                = "cnmInitializeContext()V",
            // Instrumented AsyncInput class
            ASYNC_INPUT                       = "akka/stream/impl/fusing/GraphInterpreterShell$AsyncInput",
            ASYNC_INPUT_INIT_PARAMS           = "async-input-init-params",
            ASYNC_INPUT_INIT_PARAMS_250_256   = Helpers.objectTypes(GRAPH_INTERPRETER_SHELL, GRAPH_INTERPRETER_SHELL, GRAPH_STAGE_LOGIC, Helpers.OBJECT_CLASS, FUNCTION1),
            ASYNC_INPUT_INIT_PARAMS_257_25X   = Helpers.objectTypes(GRAPH_INTERPRETER_SHELL, GRAPH_INTERPRETER_SHELL, GRAPH_STAGE_LOGIC, Helpers.OBJECT_CLASS, PROMISE, FUNCTION1),
            STARTED_CONTEXT_FIELD             = "cnmStartedContext",
            // Start event
            EXECUTE                           = "execute(I)I",
            RUN_ASYNC_INPUT                   = "run-async-input",
            RUN_ASYNC_INPUT_250_256           = Helpers.method("runAsyncInput", Helpers.objectTypes(GRAPH_STAGE_LOGIC, Helpers.OBJECT_CLASS, FUNCTION1), Helpers.VOID_TYPE),
            RUN_ASYNC_INPUT_257_25X           = Helpers.method("runAsyncInput", Helpers.objectTypes(GRAPH_STAGE_LOGIC, Helpers.OBJECT_CLASS, PROMISE, FUNCTION1), Helpers.VOID_TYPE),
            BEFORE_RUN_ASYNC_INPUT            = "beforeRunAsyncInput()V",
            AFTER_RUN_ASYNC_INPUT             = "afterRunAsyncInput()V",
            // Instrumented input boundary classes
            INPUT_BOUNDARY_PARAMS             = Helpers.objectTypes(BATCHING_ACTOR_INPUT_BOUNDARY, GRAPH_INTERPRETER_SHELL),
            ON_SUBSCRIBE                      = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnSubscribe",
            ON_SUBSCRIBE_INIT_PARAMS          = INPUT_BOUNDARY_PARAMS + Helpers.objectType(SUBSCRIPTION),
            ON_NEXT                           = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnNext",
            ON_NEXT_INIT_PARAMS               = INPUT_BOUNDARY_PARAMS + Helpers.OBJECT_TYPE,
            ON_COMPLETE                       = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnComplete",
            ON_COMPLETE_INIT_PARAMS           = INPUT_BOUNDARY_PARAMS,
            ON_ERROR                          = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnError",
            ON_ERROR_INIT_PARAMS              = INPUT_BOUNDARY_PARAMS + Helpers.objectType(THROWABLE),
            // Instrumented output boundary classes
            OUTPUT_BOUNDARY_PARAMS            = Helpers.objectType(ACTOR_OUTPUT_BOUNDARY),
            REQUEST_MORE                      = "akka/stream/impl/fusing/ActorGraphInterpreter$RequestMore",
            REQUEST_MORE_INIT_PARAMS          = OUTPUT_BOUNDARY_PARAMS + "J",
            CANCEL                            = "akka/stream/impl/fusing/ActorGraphInterpreter$Cancel",
            CANCEL_INIT_PARAMS                = "cancel-init-params",
            CANCEL_INIT_PARAMS_25X            = OUTPUT_BOUNDARY_PARAMS,
            CANCEL_INIT_PARAMS_26X            = OUTPUT_BOUNDARY_PARAMS + Helpers.objectType(THROWABLE),
            // Common instrumented boundary class
            INSTRUMENTED_SIMPLE_BOUNDARY_EVENT = "akka/stream/impl/fusing/ActorGraphInterpreter$InstrumentedSimpleBoundaryEvent",
            EXECUTE_EVENT                     = "execute()V",
            CANCEL_EVENT                      = "cancel()V"
            ;

    /**
     * Builds a fresh map from each key constant to the descriptor that matches the target Akka
     * version, where compareTo below zero means strictly older than the threshold. For example, a
     * version older than AKKA_257_VERSION yields constructor and runAsyncInput signatures without
     * the scala Promise parameter, while AKKA_257_VERSION itself or newer picks the variants that
     * include it. The Cancel constructor gains a Throwable parameter from AKKA_26_VERSION on.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> map = new HashMap<>();

        map.put(ASYNC_INPUT_INIT_PARAMS,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_257_VERSION) < 0 ? ASYNC_INPUT_INIT_PARAMS_250_256 : ASYNC_INPUT_INIT_PARAMS_257_25X
        );
        map.put(RUN_ASYNC_INPUT,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_257_VERSION) < 0 ? RUN_ASYNC_INPUT_250_256 : RUN_ASYNC_INPUT_257_25X
        );
        map.put(CANCEL_INIT_PARAMS,
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_26_VERSION) < 0 ? CANCEL_INIT_PARAMS_25X : CANCEL_INIT_PARAMS_26X
        );

        return map;
    }

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {
        Map<String, String> map = versionedStrings(data);
        
        // AsyncInput is transformed in three steps. First, the context variables CONTEXT_FIELD and
        // STARTED_CONTEXT_FIELD, both Object-typed, are added through its version-specific
        // constructor signature, with cnmInitializeContext()V as initializer. Next, the
        // runAsyncInput call made from GraphInterpreter.execute is instrumented with the before
        // and after hooks on ASYNC_INPUT. Finally, cancel()V is replaced.
        builder
                .transform(ASYNC_INPUT, Helpers.addScalaFinalVars(data, ASYNC_INPUT, map.get(ASYNC_INPUT_INIT_PARAMS), INITIALIZE_CONTEXT, CONTEXT_FIELD, Helpers.OBJECT_TYPE, STARTED_CONTEXT_FIELD, Helpers.OBJECT_TYPE)
                        .andThen(Helpers.insertBeforeAndAfterCall(data, EXECUTE, GRAPH_INTERPRETER, map.get(RUN_ASYNC_INPUT), ASYNC_INPUT, BEFORE_RUN_ASYNC_INPUT, AFTER_RUN_ASYNC_INPUT))       // Start event
                        .andThen(Helpers.replaceMethod(data, CANCEL_EVENT))
                );
        // Each pair couples a boundary event class with the descriptor of its constructor
        // parameters. The Cancel entry is the only one read from the version map; the other five
        // use fixed signatures built from the shared input or output boundary prefix, for example
        // OnNext takes the input boundary prefix plus one Object.
        for (Pair<String, String> p : Arrays.asList(
                        Pair.of(ON_SUBSCRIBE                      , ON_SUBSCRIBE_INIT_PARAMS),
                        Pair.of(ON_NEXT                           , ON_NEXT_INIT_PARAMS),
                        Pair.of(ON_COMPLETE                       , ON_COMPLETE_INIT_PARAMS),
                        Pair.of(ON_ERROR                          , ON_ERROR_INIT_PARAMS),
                        Pair.of(REQUEST_MORE                      , REQUEST_MORE_INIT_PARAMS),
                        Pair.of(CANCEL                            , map.get(CANCEL_INIT_PARAMS))
                )) { // execute and cancel methods in these classes all take zero arguments
            // Each boundary class receives only the single Object-typed CONTEXT_FIELD, with
            // INSTRUMENTED_SIMPLE_BOUNDARY_EVENT passed as the class to draw on. Its execute()V is
            // wrapped and its cancel()V replaced from that same class, so all six share one
            // treatment despite their differing constructors.
            builder
                        .transform(p.v1, Helpers.addScalaFinalVars(data, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, p.v2, INITIALIZE_CONTEXT, CONTEXT_FIELD, Helpers.OBJECT_TYPE)
                                .andThen(Helpers.wrapMethods(data, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, EXECUTE_EVENT))
                                .andThen(Helpers.replaceMethod(data, CANCEL_EVENT, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, CANCEL_EVENT))
                        );
        }
        return builder;
    };

}

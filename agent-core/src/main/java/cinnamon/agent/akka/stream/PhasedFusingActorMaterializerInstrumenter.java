/*
 * Builds a transformer adder that rewrites three Akka Stream materializer classes so the agent
 * sees each graph and its islands as they are materialized.
 * PhasedFusingActorMaterializer.materialize has its IslandTracking construction redirected to an
 * added constructor that also receives the Graph, which IslandTracking keeps in a new field.
 * Inside IslandTracking, Phase.apply calls in the constructor and in enterIsland go to a static
 * CinnamonPhase.apply that also gets the tracking object. Each GraphStageIsland gets a field and a
 * cnmInit method taking that IslandTracking, and its port and publisher methods are replaced while
 * their original bodies are kept. The takePublisher signature differs by Akka version, so it is
 * chosen per run.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.Helpers.VarInsn;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.*;
import static cinnamon.agent.core.util.Helpers.VarInsn.aload;

/**
 * Instrument PhasedFusingActorMaterializer so that we are called at the right moments
 * to track graph instrumentation and island materialization.
 */
public class PhasedFusingActorMaterializerInstrumenter {
     /**
     * We need to instrument the following classes and methods:
     *
     * - PhasedFusingActorMaterializer.materialize: the IslandTracking is created through an
     *     added constructor that also receives the Graph being materialized.
     *
     * - IslandTracking: add a cnmMaterializeContext field and the extra constructor, hook in
     *     after allNestedIslandsReady, and route Phase.apply calls through CinnamonPhase.
     *
     * - GraphStageIsland: remember the IslandTracking on a field.
     *
     * - GraphStageIsland.materializeAtomic, assignPort, createPublisher and takePublisher:
     *     replaced, keeping the original implementations.
     */

    //
    // Instrument the PhasedFusingActorMaterializer to pass the graph on to the IslandTracking.
    //
    private static final String PHASED_FUSING_ACTOR_MATERIALIZER = "akka/stream/impl/PhasedFusingActorMaterializer";
    /**
     * Full JVM signature of the materialize method whose body contains the IslandTracking
     * construction to redirect.
     */
    private static final String MATERIALIZE =
            "materialize(Lakka/stream/Graph;Lakka/stream/Attributes;Lakka/stream/impl/Phase;Lscala/collection/immutable/Map;)Ljava/lang/Object;";


    /**
     * IslandTracking extensions, added fields and methods
     */
    private static final String ISLAND_TRACKING = "akka/stream/impl/IslandTracking";
    /**
     * Name of the field added to IslandTracking; it is added as a private final Scala var of type
     * Object.
     */
    private static final String CNM_MATERIALIZE_CONTEXT = "cnmMaterializeContext";

    /**
     * Parameter descriptors of the existing IslandTracking constructor, in declaration order; they
     * are reused below to build both the original and the extended constructor.
     */
    private static final String ISLAND_TRACKING_INIT_TYPES =
            objectTypes("scala/collection/immutable/Map",
                    "akka/stream/ActorMaterializerSettings",
                    "akka/stream/Attributes",
                    "akka/stream/impl/Phase",
                    "akka/stream/impl/PhasedFusingActorMaterializer",
                    "java/lang/String");

    /**
     * Existing constructor; call sites of this constructor are the ones redirected in materialize,
     * and inside it the Phase.apply calls are rerouted.
     */
    private static final String ISLAND_TRACKING_INIT =
            initMethod(ISLAND_TRACKING_INIT_TYPES);

    /**
     * Same parameters with the Graph appended last, matching the value loaded by aload(1) at the
     * redirected call.
     */
    private static final String ISLAND_TRACKING_CNM_INIT =
            initMethod(ISLAND_TRACKING_INIT_TYPES + objectType("akka/stream/Graph"));

    /**
     * Method that gets an after-method hook once it has run.
     */
    private static final String ALL_NESTED_ISLANDS_READY = method("allNestedIslandsReady", "", VOID_TYPE);
    /**
     * Second IslandTracking method whose Phase.apply calls are rerouted, besides the constructor.
     */
    private static final String ENTER_ISLAND = method("enterIsland",
        objectTypes("akka/stream/impl/IslandTag", "akka/stream/Attributes"), VOID_TYPE);

    private static final String PHASE = "akka/stream/impl/Phase";
    private static final String PHASE_ISLAND = "akka/stream/impl/PhaseIsland";
    /**
     * Arguments of Phase.apply after its receiver, reused unchanged in the CinnamonPhase
     * signature.
     */
    private static final String PHASE_APPLY_ARGS = objectTypes(
            "akka/stream/ActorMaterializerSettings",
            "akka/stream/Attributes",
            "akka/stream/impl/PhasedFusingActorMaterializer",
            "java/lang/String");
    /**
     * The Phase.apply call that gets rerouted; it returns a PhaseIsland.
     */
    private static final String PHASE_APPLY = method("apply", PHASE_APPLY_ARGS, objectType(PHASE_ISLAND));

    private static final String CINNAMON_PHASE = "akka/stream/impl/CinnamonPhase";
    /**
     * The static replacement takes the Phase first, then the original apply arguments, then the
     * IslandTracking pushed by aload(0), and returns the same PhaseIsland type so callers keep
     * working.
     */
    private static final String CINNAMON_PHASE_APPLY = method("apply",
            objectType(PHASE) + PHASE_APPLY_ARGS + objectType(ISLAND_TRACKING),
            objectType(PHASE_ISLAND));

    /**
     * GraphStageIsland extensions
     */
    private static final String GRAPH_STAGE_ISLAND = "akka/stream/impl/GraphStageIsland";
    /**
     * Field added to GraphStageIsland that holds the owning IslandTracking.
     */
    private static final String CNM_ISLAND_TRACKING = "cnmIslandTracking";

    /**
     * Added method taking the IslandTracking; its descriptor has one parameter and returns void.
     */
    private static final String GRAPH_STAGE_ISLAND_CNM_INIT =
            method("cnmInit", objectType(ISLAND_TRACKING), VOID_TYPE);

    /**
     * GraphStageIsland materialization methods
     */
    private static final String MATERIALIZE_ATOMIC =
            "materializeAtomic(Lakka/stream/impl/StreamLayout$AtomicModule;Lakka/stream/Attributes;)Lscala/Tuple2;";
    /**
     * assignPort is overloaded on InPort and OutPort, so each overload is named by its full
     * signature.
     */
    private static final String ASSIGN_PORT_IN =
            "assignPort(Lakka/stream/InPort;ILakka/stream/stage/GraphStageLogic;)V";
    private static final String ASSIGN_PORT_OUT =
            "assignPort(Lakka/stream/OutPort;ILakka/stream/stage/GraphStageLogic;)V";
    private static final String CREATE_PUBLISHER =
            "createPublisher(Lakka/stream/OutPort;Lakka/stream/stage/GraphStageLogic;)Lorg/reactivestreams/Publisher;";
    /**
     * Signature used before Akka 2.6.15; from that version takePublisher takes an extra Attributes
     * parameter.
     */
    private static final String TAKE_PUBLISHER = "takePublisher(ILorg/reactivestreams/Publisher;)V";

    private static final String TAKE_PUBLISHER_2_6_15 =
        "takePublisher(ILorg/reactivestreams/Publisher;Lakka/stream/Attributes;)V";

    /**
     * In materialize, slot 0 is this, so aload(1) loads the first parameter, the Graph, as the
     * extra constructor argument. In IslandTracking, aload(0) loads this, so the tracking object
     * is passed to CinnamonPhase. The field and the new constructor are added before the
     * redirects, and CinnamonPhase is added as a class alongside these IslandTracking
     * transformations.
     */
    public static final TransformerAdder<AkkaStreamInstrumenterData> instance = (tb, data) ->
            tb
            .transform(PHASED_FUSING_ACTOR_MATERIALIZER,
                    redirectCall(data, PHASED_FUSING_ACTOR_MATERIALIZER,
                            MATERIALIZE,
                            ISLAND_TRACKING, ISLAND_TRACKING_INIT,
                            new VarInsn[]{aload(1)},
                            ISLAND_TRACKING_CNM_INIT))

            .transform(ISLAND_TRACKING,
                    addScalaVarFieldsAndMethods(data, ISLAND_TRACKING, true, Access.PRIVATE_FINAL, CNM_MATERIALIZE_CONTEXT, OBJECT_TYPE)
                            .andThen(addMethod(data, ISLAND_TRACKING_CNM_INIT))
                            .andThen(afterMethod(data, ISLAND_TRACKING, ALL_NESTED_ISLANDS_READY))
                            .andThen(redirectCallStatically(data, ISLAND_TRACKING, ISLAND_TRACKING_INIT,
                                    PHASE, PHASE_APPLY, new VarInsn[]{aload(0)},
                                    CINNAMON_PHASE, CINNAMON_PHASE_APPLY))
                            .andThen(redirectCallStatically(data, ISLAND_TRACKING, ENTER_ISLAND,
                                    PHASE, PHASE_APPLY, new VarInsn[]{aload(0)},
                                    CINNAMON_PHASE, CINNAMON_PHASE_APPLY))
                            .andThen(addClass(data, CINNAMON_PHASE))
            )

            .transform(GRAPH_STAGE_ISLAND,
                    addFields(data, GRAPH_STAGE_ISLAND, Access.PRIVATE_FINAL, CNM_ISLAND_TRACKING, objectType(ISLAND_TRACKING))
                            .andThen(addMethod(data, GRAPH_STAGE_ISLAND_CNM_INIT))
                            .andThen(
                                    replaceMethodAndKeepOriginal(data,
                                            MATERIALIZE_ATOMIC,
                                            ASSIGN_PORT_IN,
                                            ASSIGN_PORT_OUT,
                                            CREATE_PUBLISHER,
                                            takePublisher(data)
                                    )
                            )
            );

    /**
     * Picks the takePublisher signature to replace; for example Akka 2.6.15 or newer gets the
     * three-parameter form, and 2.6.14 gets the two-parameter form.
     */
    private static String takePublisher(AkkaStreamInstrumenterData data) {
        return data.getAkkaVersion().isAtLeast(AkkaVersions.AKKA_2615_VERSION) ?
            TAKE_PUBLISHER_2_6_15 :
            TAKE_PUBLISHER;
    }

}

/*
 * For Akka versions older than AKKA_2615_VERSION, registers transformations so BoundaryEvent
 * instrumentation has a cancel()V method to use. It passes cancel()V to Helpers.addAbstractMethods
 * for the BoundaryEvent base. It passes InstrumentedBoundaryEvent with cancel()V to
 * Helpers.addMethod for each listed concrete event class. It then replaces ActorGraphInterpreter's
 * processEvent and wraps its aroundPostStop. On newer versions it only logs and returns the
 * builder untouched. It runs as one of the adders that AkkaStreamInstrumenter chains, and takes
 * the Akka and Scala versions from the instrumenter data.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;

/**
 * Adds a cancel() method to the BoundaryEvent class and its implementations for Akka versions
 * before 2.6.15, which already include it, and instruments the ActorGraphInterpreter event processing.
 */
public class ActorGraphInterpreterAdapter {

    private final static Logger LOG = CoreAgent.getLog(ActorGraphInterpreterAdapter.class.getSimpleName());
    private static final String ACTOR_GRAPH_INTERPRETER = "akka/stream/impl/fusing/ActorGraphInterpreter";
    private static final String PROCESS_EVENT = "processEvent";
    private static final String AROUND_POST_STOP = "aroundPostStop()V";
    private static final String BATCHING_ACTOR_INPUT_BOUNDARY = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary";
    public static final String GRAPH_INTERPRETER_SHELL = "akka/stream/impl/fusing/GraphInterpreterShell";
    public static final String BOUNDARY_EVENT = "akka/stream/impl/fusing/ActorGraphInterpreter$BoundaryEvent";
    private static final String ON_ERROR = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnError";
    private static final String ON_COMPLETE = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnComplete";
    private static final String ON_NEXT = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnNext";
    private static final String ON_SUBSCRIBE = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnSubscribe";
    private static final String ON_SUBSCRIBE_PENDING = "akka/stream/impl/fusing/ActorGraphInterpreter$SubscribePending";
    private static final String ON_REQUEST_MORE = "akka/stream/impl/fusing/ActorGraphInterpreter$RequestMore";
    private static final String ON_CANCEL = "akka/stream/impl/fusing/ActorGraphInterpreter$Cancel";
    private static final String ASYNC_INPUT = "akka/stream/impl/fusing/GraphInterpreterShell$AsyncInput";
    private static final String RESUME_SHELL = "akka/stream/impl/fusing/GraphInterpreterShell$ResumeShell";
    private static final String ABORT = "akka/stream/impl/fusing/GraphInterpreterShell$Abort";
    public static final String CANCEL = "cancel()V";
    public static final String INSTRUMENTED_BOUNDARY_EVENT = "akka/stream/impl/fusing/ActorGraphInterpreter$InstrumentedBoundaryEvent";

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance =
            (builder, data) -> {
                Version akkaVersion = data.getAkkaVersion();
                // isAtLeast is inclusive, so exactly AKKA_2615_VERSION takes the skip branch, and
                // any older version gets every transformation below.
                if (akkaVersion.isAtLeast(AkkaVersions.AKKA_2615_VERSION)) {
                    LOG.debug(() -> "Skipping ActorGraphInterpreter adapter because necessary changes are already included in Akka " + akkaVersion);
                } else {
                    LOG.debug(() -> "Adding ActorGraphInterpreter adapter required for the BoundaryEvent instrumentation for Akka " + akkaVersion);

                    // The declaration on the base class and the bodies in subclasses are separate
                    // transforms, and only classes named in the loop below get a body from here.
                    builder.transform(BOUNDARY_EVENT, Helpers.addAbstractMethods(data, CANCEL));
                    // Ten concrete event classes, nested in both ActorGraphInterpreter and
                    // GraphInterpreterShell, each get the same cancel()V with
                    // InstrumentedBoundaryEvent passed alongside it.
                    for (String eventClass: Arrays.asList(ON_ERROR, ON_COMPLETE, ON_NEXT, ON_SUBSCRIBE, ON_SUBSCRIBE_PENDING,
                            ON_REQUEST_MORE, ON_CANCEL, ASYNC_INPUT, RESUME_SHELL, ABORT)) {
                        builder.transform(eventClass, Helpers.addMethod(data, INSTRUMENTED_BOUNDARY_EVENT, CANCEL));
                    }

                    // processEvent is private, so its name is resolved through the Scala class
                    // helper using the running Scala version and the (BoundaryEvent)V descriptor.
                    // The replacement and the aroundPostStop wrap are chained into one
                    // transformation of ActorGraphInterpreter.
                    builder.transform(ACTOR_GRAPH_INTERPRETER, Helpers.replaceMethod(data,
                            new cinnamon.agent.core.scala.Class(data.getScalaVersion(), ACTOR_GRAPH_INTERPRETER)
                                    .getReachablePrivateMethod(PROCESS_EVENT, Helpers.objectType(BOUNDARY_EVENT), Helpers.VOID_TYPE))
                                    .andThen(Helpers.wrapMethod(data, AROUND_POST_STOP))
                    );
                }
                // Both branches return the builder passed in, which the caller assigns back before
                // handing it to the next adder.
                return builder;
            };
}

/*
 * Sets up bytecode changes for two Akka classes, the message buffer and its node class. The buffer
 * class gets a final instrumentation field, which an injected method named by
 * INITIALIZE_INSTRUMENTATION sets up using the two-node constructor signature. Its append and
 * foreach methods are then wrapped. The node class gets instrumentation and context var fields
 * with accessors, and its apply method is wrapped. Each class's steps are chained with andThen, so
 * both run on the same class bytes.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments Akka classes related to the MessageBuffer
 */
public class MessageBufferInstrumenter {

    private static final String MESSAGE_BUFFER = "akka/util/MessageBuffer";
    private static final String NODE = "akka/util/MessageBuffer$Node";
    /**
     * JVM descriptor of the constructor parameters (two Node references), passed to
     * Helpers.addScalaFinalVars with the init method name.
     */
    private static final String MESSAGE_BUFFER_INIT_TYPES = "Lakka/util/MessageBuffer$Node;Lakka/util/MessageBuffer$Node;";
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/ActorInstrumentation;";
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";

    /**
     * Methods are named as name plus full JVM descriptor, as the helpers expect.
     */
    private static final String APPEND_METHOD = "append(Ljava/lang/Object;Lakka/actor/ActorRef;)Lakka/util/MessageBuffer;";
    private static final String FOREACH_METHOD = "foreach(Lscala/Function2;)V";
    private static final String APPLY_METHOD = "apply(Lscala/Function2;)V";
    private static final String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

    /**
     * Node alone gets the true flag and DEFAULT access, and it gets both the instrumentation and
     * the Object-typed context field.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) ->
            builder.transform(MESSAGE_BUFFER, Helpers.addScalaFinalVars(data, MESSAGE_BUFFER, MESSAGE_BUFFER_INIT_TYPES, INITIALIZE_INSTRUMENTATION, INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE)
                    .andThen(Helpers.wrapMethods(data, MESSAGE_BUFFER, APPEND_METHOD, FOREACH_METHOD)))
                    .transform(NODE, Helpers.addScalaVarFieldsAndMethods(data, NODE, true, Helpers.Access.DEFAULT, INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, CONTEXT_FIELD, OBJECT_TYPE)
                            .andThen(Helpers.wrapMethods(data, NODE, APPLY_METHOD)));

}

/*
 * Registers a transformation of Akka Persistence's PersistentImpl class that adds a Scala field
 * named cnmContext of type Object and wraps its copy method. The copy method's JVM descriptor
 * differs between Akka releases, so copyMethod picks one from the Akka version in the instrumenter
 * data, and that string is handed to Helpers.wrapMethod.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

public class PersistentReprInstrumenter {

    private static final String PERSISTENT_IMPL = "akka/persistence/PersistentImpl";
    /**
     * JVM descriptors for copy: the old form ends at the String parameter, the 2_6_2 and 2_5_28
     * strings both add a trailing long, and 2_6_9 also appends a scala.Option.
     */
    public static final String COPY_METHOD_OLD = "copy(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;ZLakka/actor/ActorRef;Ljava/lang/String;)Lakka/persistence/PersistentImpl;";
    public static final String COPY_METHOD_2_6_2 = "copy(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;ZLakka/actor/ActorRef;Ljava/lang/String;J)Lakka/persistence/PersistentImpl;";
    public static final String COPY_METHOD_2_5_28 = "copy(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;ZLakka/actor/ActorRef;Ljava/lang/String;J)Lakka/persistence/PersistentImpl;";
    public static final String COPY_METHOD_2_6_9 = "copy(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;ZLakka/actor/ActorRef;Ljava/lang/String;JLscala/Option;)Lakka/persistence/PersistentImpl;";

    /**
     * The field addition and the copy wrap are chained with andThen into one transformation of the
     * same class, field first.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) ->
                    builder.transform(PERSISTENT_IMPL,
                            Helpers.addScalaVars(data, PERSISTENT_IMPL, "cnmContext", "Ljava/lang/Object;")
                                    .andThen(Helpers.wrapMethod(data, copyMethod(data.getVersion()))));

    /**
     * Example: a version at or above AKKA_262_VERSION but below AKKA_269_VERSION falls to the
     * second branch and gets the eight-parameter form without the Option.
     */
    private static String copyMethod(Version version) {
        // Checks run from newest to oldest, so the first matching threshold wins. Versions from
        // 2.6.0 up to before 2.6.2 get the old seven-argument descriptor even though they are
        // newer than 2.5.28, which has eight.
        if (version.isAtLeast(AkkaVersions.AKKA_269_VERSION))
            return COPY_METHOD_2_6_9;
        else if (version.isAtLeast(AkkaVersions.AKKA_262_VERSION))
            return COPY_METHOD_2_6_2;
        else if (version.isAtLeast(AkkaVersions.AKKA_26_VERSION))
            return COPY_METHOD_OLD;
        else if (version.isAtLeast(AkkaVersions.AKKA_2528_VERSION))
            return COPY_METHOD_2_5_28;
        else
            return COPY_METHOD_OLD;
    }
}

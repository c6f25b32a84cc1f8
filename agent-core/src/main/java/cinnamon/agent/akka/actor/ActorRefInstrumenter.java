/*
 * Hooks actor creation in Akka's actor references by registering three bytecode transformations
 * with the agent builder.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class ActorRefInstrumenter {

    private static final String MODULE_NAME = "Akka";
    private static final String MODULE_TAG = "akka";

    /**
     * Logs the Akka module version, then chains the transformations on the builder it receives and
     * returns the result. Each transformer is built from data, so the code it adds or calls comes
     * from the SPI jars chosen for this Akka and Scala version.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
        (builder, data) -> {
            CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, data.getVersion());

            // The call inserted into LocalActorRef takes the system, props and dispatcher, the
            // first three parameters of the constructor descriptor; the hook in
            // RepointableActorRef takes no arguments. Descriptors must match the Akka bytecode
            // exactly.
            return builder
            // add metadata field and accessors to ActorRefWithCell
            .transform("akka/actor/ActorRefWithCell",
                new ItemAddingTransformer(data,
                    NameAndAccess.convert("metadata"),
                    NameAndAccess.convert("metadata()Ljava/lang/Object;", "metadata_$eq(Ljava/lang/Object;)V")))

            // instrument constructor of LocalActorRef after actorCell is assigned
            .transform("akka/actor/LocalActorRef",
                new CodeInsertingTransformer(data,
                    "<init>(Lakka/actor/ActorSystemImpl;Lakka/actor/Props;Lakka/dispatch/MessageDispatcher;Lakka/dispatch/MailboxType;Lakka/actor/InternalActorRef;Lakka/actor/ActorPath;)V",
                    new CodeInsertingTransformer.AfterAssignmentInsertionPoint("actorCell"),
                    "akka/actor/InstrumentedLocalActorRef",
                    "callActorCreated(Lakka/actor/ActorSystemImpl;Lakka/actor/Props;Lakka/dispatch/MessageDispatcher;)V"))

            // instrument `initialize` method of RepointableActorRef after the call to swapCell
            .transform("akka/actor/RepointableActorRef",
                new CodeInsertingTransformer(data,
                    "initialize(Z)Lakka/actor/RepointableActorRef;",
                    new CodeInsertingTransformer.AfterCallInsertionPoint("swapCell(Lakka/actor/Cell;)Lakka/actor/Cell;"),
                    "akka/actor/InstrumentedRepointableActorRef",
                    "callActorCreated()V"));
        };
}

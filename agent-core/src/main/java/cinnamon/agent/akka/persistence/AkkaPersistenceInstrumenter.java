package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Only classes under "akka/persistence/" are checked. PersistentImpl's added context accessor
 * marks a persistence module that is already instrumented.
 */
public final class AkkaPersistenceInstrumenter {

    public static final TransformerFilterAdder instance =
            b -> b.filterStartsWith("akka/persistence/",
                new AkkaTransformerFilter(
                    "Akka Persistence",
                    "akka-persistence",
                    "akka/persistence/PersistentImpl",
                    "cnmContext()Ljava/lang/Object;",
                    Collections.singletonList(PersistentReprInstrumenter.instance),
                    Collections.emptyList()));
}

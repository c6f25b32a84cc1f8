package akka.persistence;

import akka.actor.ActorRef;
import cinnamon.agent.api.OriginalMethod;
import scala.Option;

/**
 * Template for PersistentImpl: a context var, and a copy that hands the context to the copy.
 */
public class PersistentImpl {
    private Object cnmContext;

    public Object cnmContext() {
        return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
        this.cnmContext = context;
    }

    public PersistentImpl aroundCopy(Object payload, long sequenceNr, String persistenceId, String manifest,
                                     boolean deleted, ActorRef sender, String writerUuid, long timestamp,
                                     Option<Object> metadata) {
        PersistentImpl copy = OriginalMethod.callTyped();
        copy.cnmContext_$eq(cnmContext);
        return copy;
    }
}

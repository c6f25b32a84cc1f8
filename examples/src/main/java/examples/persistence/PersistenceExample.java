package examples.persistence;

import akka.persistence.PersistentImpl;
import scala.Option;

import java.lang.reflect.Method;

/**
 * Gives a persistent event a context through the accessor that the agent adds, copies the event
 * with a new sequence number, and prints both with their contexts.
 */
public class PersistenceExample {
    public static void main(String[] args) throws Exception {
        PersistentImpl event = new PersistentImpl("payload", 1L, "pid-1", "", false, null, "writer-1", 0L, Option.empty());
        Method context = null;
        try {
            PersistentImpl.class.getMethod("cnmContext_$eq", Object.class).invoke(event, "context-42");
            context = PersistentImpl.class.getMethod("cnmContext");
        } catch (NoSuchMethodException e) {
            System.out.println("no context accessor: PersistentImpl is not instrumented");
        }
        PersistentImpl copy = event.copy(event.payload(), 2L, event.persistenceId(), event.manifest(),
                event.deleted(), event.sender(), event.writerUuid(), event.timestamp(), event.metadata());
        System.out.println("event: " + event + ", context: " + (context == null ? "none" : context.invoke(event)));
        System.out.println("copy: " + copy + ", context: " + (context == null ? "none" : context.invoke(copy)));
    }
}

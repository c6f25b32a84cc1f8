package cinnamon.instrument.akka.stream;

import akka.actor.ExtendedActorSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Told about the elements that pass instrumented stream buffers, and asked to suspend and resume
 * contexts. The context that bufferEnqueued returns is handed to the bufferDequeued of the same
 * element. The live one is the one created for the last materializer whose actor system's config
 * names instrumentations.
 */
public abstract class AkkaStreamInstrumentation {
    private static volatile AkkaStreamInstrumentation current = null;

    /** The live instrumentation, or null when there is none. */
    public static AkkaStreamInstrumentation current() {
        return current;
    }

    public static void setCurrent(AkkaStreamInstrumentation instrumentation) {
        current = instrumentation;
    }

    public Object bufferEnqueued(Object element) {
        return null;
    }

    public void bufferDequeued(Object element, Object context) {
    }

    public Object suspendContext() {
        return null;
    }

    public void resumeContext(Object context) {
    }

    /**
     * Creates the named classes, each with the actor system if it has such a constructor and
     * without arguments otherwise; a class that cannot be created is left out. Several are joined
     * in an ensemble.
     */
    public static AkkaStreamInstrumentation create(List<String> classNames, ExtendedActorSystem system) {
        List<AkkaStreamInstrumentation> created = new ArrayList<>();
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className, true, AkkaStreamInstrumentation.class.getClassLoader());
                Object instance;
                try {
                    instance = type.getConstructor(ExtendedActorSystem.class).newInstance(system);
                } catch (NoSuchMethodException e) {
                    instance = type.getConstructor().newInstance();
                }
                created.add((AkkaStreamInstrumentation) instance);
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                System.err.println("Could not create Akka Streams instrumentation " + className + ": " + e);
            }
        }
        return created.size() == 1 ? created.get(0) : new AkkaStreamEnsemble(created);
    }

    public static class DisabledException extends RuntimeException {
    }
}

/*
 * Forwards each call to a list of instrumentations. Each context it returns is a list holding
 * every member's own context in member order. The dequeue and resume calls hand element i of that
 * list back to member i, so they need a context made by this same ensemble.
 */
package cinnamon.instrument.akka.stream;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each call to several instrumentations, with each one's own contexts.
 */
public class AkkaStreamEnsemble extends AkkaStreamInstrumentation {
    private final List<AkkaStreamInstrumentation> all;

    public AkkaStreamEnsemble(List<AkkaStreamInstrumentation> all) {
        this.all = all;
    }

    @Override
    public Object bufferEnqueued(Object element) {
        List<Object> contexts = new ArrayList<>();
        for (AkkaStreamInstrumentation one : all) {
            contexts.add(one.bufferEnqueued(element));
        }
        return contexts;
    }

    @Override
    public void bufferDequeued(Object element, Object context) {
        for (int i = 0; i < all.size(); i++) {
            // The context has to be the list from this ensemble's bufferEnqueued for the same
            // element, with one entry per member.
            all.get(i).bufferDequeued(element, ((List<?>) context).get(i));
        }
    }

    @Override
    public Object suspendContext() {
        List<Object> contexts = new ArrayList<>();
        for (AkkaStreamInstrumentation one : all) {
            contexts.add(one.suspendContext());
        }
        return contexts;
    }

    @Override
    public void resumeContext(Object context) {
        for (int i = 0; i < all.size(); i++) {
            // A null context gives null to every member, as happens on a second resume.
            all.get(i).resumeContext(context == null ? null : ((List<?>) context).get(i));
        }
    }

    public static class MultiStageMetadata {
    }

    public static class MultiConnectionMetadata {
    }
}

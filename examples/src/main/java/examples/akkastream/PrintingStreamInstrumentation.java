/*
 * Instrumentation hooks that print each buffer and context event. Enqueue and suspend draw from
 * one counter, so their contexts are numbered in call order across both kinds; each returns its
 * new context string, while dequeue and resume only print the element and context they are handed.
 */
package examples.akkastream;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Prints each call; each enqueued element and each suspension gets a numbered context.
 */
public class PrintingStreamInstrumentation extends AkkaStreamInstrumentation {
    /**
     * Shared by both numbering methods: after five enqueues, the next suspend prints ctx-6.
     */
    private int contexts = 0;

    @Override
    public Object bufferEnqueued(Object element) {
        String context = "ctx-" + ++contexts;
        System.out.println("bufferEnqueued: " + element + " -> " + context);
        return context;
    }

    @Override
    public void bufferDequeued(Object element, Object context) {
        System.out.println("bufferDequeued: " + element + " with " + context);
    }

    @Override
    public Object suspendContext() {
        String context = "ctx-" + ++contexts;
        System.out.println("suspendContext -> " + context);
        return context;
    }

    @Override
    public void resumeContext(Object context) {
        System.out.println("resumeContext: " + context);
    }
}

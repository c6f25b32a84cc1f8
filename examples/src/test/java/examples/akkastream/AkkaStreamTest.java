package examples.akkastream;

import examples.Jvm;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Stream buffers and context propagation report to the live instrumentation.
 */
public class AkkaStreamTest {
    private static String run(boolean agent, String... args) throws Exception {
        return Jvm.example(agent, "examples.akkastream.AkkaStreamExample", args).out();
    }

    /** The example's own lines, without the agent's and the instrumentation's. */
    private static List<String> plainLines(String out) {
        return out.lines().filter(l -> !l.startsWith("[") && !l.startsWith("bufferEnqueued")
                && !l.startsWith("bufferDequeued") && !l.startsWith("suspend") && !l.startsWith("resume")).toList();
    }

    @Test
    public void buffersReportEachElementWithItsContext() throws Exception {
        String out = run(true);
        assertTrue(out, out.contains("bufferEnqueued: a -> ctx-1"));
        assertTrue(out, out.contains("bufferDequeued: a with ctx-1"));
        assertTrue(out, out.contains("bufferDequeued: c with ctx-3"));
        assertTrue(out, out.contains("bufferEnqueued: x -> ctx-4"));
        assertTrue(out, out.contains("bufferDequeued: y with ctx-5"));
        // dropped and cleared elements are not reported as dequeued
        assertTrue(out, out.contains("bufferEnqueued: f -> ctx-8"));
        assertFalse(out, out.contains("bufferDequeued: d"));
        assertFalse(out, out.contains("bufferDequeued: e"));
        // a second resume, after the suspended context was resumed, passes null
        assertTrue(out, out.contains("suspendContext -> ctx-9\nresumeContext: ctx-9\nresumeContext: null"));
        assertEquals(plainLines(run(false)), plainLines(out));
    }

    @Test
    public void withoutAConfiguredInstrumentationNothingIsReported() throws Exception {
        String out = run(true, "none");
        assertFalse(out, out.contains("bufferEnqueued"));
        assertFalse(out, out.contains("resumeContext"));
        assertEquals(plainLines(run(false)), plainLines(out));
    }
}

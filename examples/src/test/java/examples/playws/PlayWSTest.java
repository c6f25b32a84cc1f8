/*
 * Runs the Play WS example in separate JVMs, with or without the agent and with a chosen
 * instrumentation class name. The printed lines are checked for client creation, each request and
 * response, failures and a single destruction. Runs without the agent, or with no or a disabled
 * instrumentation, must show none of these lines, and the response header the instrumentation adds
 * must be null.
 */
package examples.playws;

import examples.Jvm;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Play WS client reports to the instrumentation named in its actor system's config.
 */
public class PlayWSTest {
    private static Jvm.Result run(boolean agent, String... instrumentations) throws Exception {
        return Jvm.example(agent, "examples.playws.PlayWSExample", instrumentations);
    }

    /**
     * Counts non-overlapping matches by repeated find. An event printed twice would count 2 and
     * fail the equality checks below.
     */
    private static int count(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    @Test
    public void requestsResponsesAndTheClientsLifeAreReported() throws Exception {
        String out = run(true).out();
        assertTrue(out, out.contains("Agent found Play-AHC-WS version: 2.8.20"));
        assertEquals(out, 1, count(out, "clientCreated: client-1"));
        // The server listens on a port chosen at run time, so "\d+" accepts any port.
        assertTrue(out, out.matches("(?s).*clientRequest: GET http://127\\.0\\.0\\.1:\\d+/first name=first \\(client-1\\).*"));
        assertTrue(out, out.contains("clientResponse: 200 for /first"));
        assertTrue(out, out.contains("response first: 200 X-Instrumented=yes"));
        assertTrue(out, out.contains("response second: 200 X-Instrumented=yes"));
        assertTrue(out, out.contains("clientResponse: failed for /closed: java.net.ConnectException"));
        // Three completions: the two successful requests and the one to the closed port.
        assertEquals(out, 3, count(out, "clientResponseCompleted: "));
        // closed twice, destroyed once
        assertEquals(out, 1, count(out, "clientDestroyed: client-1"));
        assertTrue(out, out.contains("done"));

        // Without the agent the header is never set, and the client id never appears.
        String plain = run(false).out();
        assertTrue(plain, plain.contains("response first: 200 X-Instrumented=null"));
        assertFalse(plain, plain.contains("client-1"));
    }

    @Test
    public void aMissingOrDisabledInstrumentationHearsNothing() throws Exception {
        // "none" names no instrumentation, and DisabledInstrumentation reports itself disabled.
        // Both must leave requests working while nothing is reported.
        for (String instrumentation : new String[]{"none", "examples.playws.DisabledInstrumentation"}) {
            String out = run(true, instrumentation).out();
            assertTrue(out, out.contains("response second: 200 X-Instrumented=null"));
            assertTrue(out, out.contains("request to a closed port failed: ConnectException"));
            assertFalse(out, out.contains("clientCreated"));
            assertFalse(out, out.contains("clientRequest"));
            assertFalse(out, out.contains("clientDestroyed"));
            assertTrue(out, out.contains("done"));
        }
    }
}

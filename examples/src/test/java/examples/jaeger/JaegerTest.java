/*
 * Runs Jaeger programs in separate JVMs and reads their output. With the agent forced on, the
 * interceptor set through the SPI has to see each new root context, and the context it returns has
 * to be the one the span uses. A second test runs the agent's command-line mode on a class
 * directory whose version file is old or missing, and checks that nothing is transformed.
 */
package examples.jaeger;

import examples.Jvm;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jaeger's new span contexts pass the interceptor registered through the SPI.
 */
public class JaegerTest {
    @Test
    public void theInterceptorSeesEachNewRootContextAndItsAnswerIsUsed() throws Exception {
        Jvm.Result example = Jvm.run("-javaagent:" + Jvm.AGENT + "=force=true", "-cp", Jvm.appClasspath(),
                "examples.jaeger.JaegerExample");
        assertTrue(example.out(), example.out().contains("Jaeger Tracer version detected: 1.8.1"));
        // "(?s)" lets ".*" cross line breaks, and "\S+" accepts whatever id the span was given.
        assertTrue(example.out(), example.out().matches("(?s).*span first: \\S+ \\(from interceptor\\).*"));
        assertTrue(example.out(), example.out().matches("(?s).*span second: \\S+ \\(from interceptor\\).*"));
        assertTrue(example.out(), example.out().contains("interceptor calls: 2"));

        Jvm.Result replacing = Jvm.run("-javaagent:" + Jvm.AGENT + "=force=true", "-cp", Jvm.appClasspath(),
                "examples.jaeger.ReplacingInterceptorApp");
        assertTrue(replacing.out(), replacing.out().contains("baggage: yes"));
    }

    @Test
    public void anOldOrUnreadableVersionLeavesJaegerAlone() throws Exception {
        Path dir = Jvm.jaegerClassDirectory();
        Path properties = dir.resolve("io/jaegertracing/internal/jaeger.properties");
        // Overwrites the version file in the returned directory, so the directory stays changed
        // after this test.
        Files.writeString(properties, "jaeger.version=0.31.0\n");
        Jvm.Result old = Jvm.run("-jar", Jvm.AGENT, "-d", dir.toString(), "-cp", Jvm.jaegerDependencies(), "-loglevel", "debug");
        assertTrue(old.out(), old.out().contains("Jaeger Tracer version detected: 0.31.0"));
        assertFalse(old.out(), old.out().contains("Transformed"));

        // With the file deleted, no version can be read, so the agent logs that and again
        // transforms nothing.
        Files.delete(properties);
        Jvm.Result unreadable = Jvm.run("-jar", Jvm.AGENT, "-d", dir.toString(), "-cp", Jvm.jaegerDependencies(),
                "-loglevel", "debug");
        assertTrue(unreadable.out(), unreadable.out().contains("Cannot read jaeger.properties!"));
        assertFalse(unreadable.out(), unreadable.out().contains("Transformed"));
    }
}

/*
 * Launches separate JVMs with the agent jar, used either as a command-line tool (-version, or -d
 * to rewrite a class directory) or as a -javaagent or attached agent, and checks exit codes and
 * combined output. The Jaeger example is the application in most runs: its line "interceptor
 * calls: 2" shows the tracer was instrumented, and "no interceptor" shows it was not. Jvm supplies
 * paths and process launching, and jar builds throwaway jars with chosen manifest attributes that
 * stand beside the agent as other agents or as modules of differing versions.
 */
package examples;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import org.junit.Test;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The agent started the ways its users start it (version, class directory, premain, attach), with
 * the Jaeger example as the application that shows whether instrumentation happened.
 */
public class AgentStartTest {
    /**
     * Main class run by runExample and by the rewritten class directory.
     */
    private static final String EXAMPLE = "examples.jaeger.JaegerExample";

    /**
     * Extra JVM arguments come first, then this agent with its options if any, then the classpath
     * and main class, because JVM options must precede the main class.
     */
    private static Jvm.Result runExample(String agentOptions, String... extraJvmArgs) throws Exception {
        List<String> args = new java.util.ArrayList<>(List.of(extraJvmArgs));
        args.add("-javaagent:" + Jvm.AGENT + (agentOptions == null ? "" : "=" + agentOptions));
        args.addAll(List.of("-cp", Jvm.appClasspath(), EXAMPLE));
        return Jvm.run(args);
    }

    @Test
    public void versionPrintsTheGreeting() throws Exception {
        // The agent jar is run as a program; it must print its version and must not print a
        // required-option error.
        Jvm.Result result = Jvm.run("-jar", Jvm.AGENT, "-version");
        assertEquals(0, result.exit());
        assertTrue(result.out(), result.out().contains("Agent version 2.16.2"));
        assertFalse(result.out(), result.out().contains("required"));
    }

    @Test
    public void classDirectoryIsRewrittenInPlace() throws Exception {
        // A fresh copy on each call, so rewriting in place never touches the jaeger-core jar
        // itself.
        Path dir = Jvm.jaegerClassDirectory();
        // -fatal-errors turns a wrap failure into a non-zero exit, so the exit 0 check also covers
        // the wrapping of SpanBuilder.
        Jvm.Result transform = Jvm.run("-jar", Jvm.AGENT, "-d", dir.toString(), "-cp", Jvm.jaegerDependencies(),
                "-loglevel", "debug", "-fatal-errors");
        assertEquals(transform.out(), 0, transform.exit());
        assertTrue(transform.out(), transform.out().contains("Transformed io/jaegertracing/internal/JaegerTracer$SpanBuilder"));
        // The rewritten directory also receives ExtendedTracerSPI, so the example can run from it
        // with no agent.
        assertTrue(Files.exists(dir.resolve("cinnamon/instrument/opentracing/ExtendedTracerSPI.class")));

        // No -javaagent here: the instrumentation comes only from the rewritten classes.
        Jvm.Result run = Jvm.run("-cp", dir + ":" + Jvm.jaegerDependencies() + ":" + System.getProperty("app.classes"), EXAMPLE);
        assertTrue(run.out(), run.out().contains("interceptor calls: 2"));

        // Without -d the tool must report that option as required.
        Jvm.Result missing = Jvm.run("-jar", Jvm.AGENT, "-cp", Jvm.jaegerDependencies());
        assertTrue(missing.out(), missing.out().contains("Class directory option (-d) is required"));
    }

    @Test
    public void workThatCannotBeDoneFailsTheRunOnlyWithFatalErrors() throws Exception {
        // a SpanBuilder whose createNewContext has another name cannot be wrapped
        Path dir = Jvm.jaegerClassDirectory();
        // The class is copied through ASM with only createNewContext renamed; flags 0 keep frames
        // and sizes as read, which is enough because no code changes.
        Path spanBuilder = dir.resolve("io/jaegertracing/internal/JaegerTracer$SpanBuilder.class");
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(Files.readAllBytes(spanBuilder)).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return super.visitMethod(access, name.equals("createNewContext") ? "renamed" : name, descriptor, signature, exceptions);
            }
        }, 0);
        byte[] renamed = writer.toByteArray();
        // Overwrites the class in the copied directory, so the agent finds no createNewContext to
        // wrap.
        Files.write(spanBuilder, renamed);

        // Without -fatal-errors the run exits 0 with a warning and leaves the class byte-for-byte
        // as it was written.
        Jvm.Result lenient = Jvm.run("-jar", Jvm.AGENT, "-d", dir.toString(), "-cp", Jvm.jaegerDependencies());
        assertEquals(lenient.out(), 0, lenient.exit());
        assertTrue(lenient.out(), lenient.out().contains("[warn] [Cinnamon: AgentBuilder] Unable to wrap methods `createNewContext()"));
        assertArrayEquals(renamed, Files.readAllBytes(spanBuilder));

        // The same input with -fatal-errors is logged at error level and exits with 1.
        Jvm.Result fatal = Jvm.run("-jar", Jvm.AGENT, "-d", dir.toString(), "-cp", Jvm.jaegerDependencies(), "-fatal-errors");
        assertEquals(fatal.out(), 1, fatal.exit());
        assertTrue(fatal.out(), fatal.out().contains("[error] [Cinnamon: AgentBuilder] Unable to wrap methods `createNewContext()"));
    }

    @Test
    public void unforcedPremainOnlyWarns() throws Exception {
        // Without force, the agent only warns that this Java version is unsupported, prints no
        // version line, and the tracer stays uninstrumented, as "no interceptor" shows.
        Jvm.Result unforced = runExample(null);
        assertTrue(unforced.out(), unforced.out().contains("Java version 17 is not officially supported"));
        assertFalse(unforced.out(), unforced.out().contains("Agent version"));
        assertTrue(unforced.out(), unforced.out().contains("no interceptor"));
    }

    @Test
    public void logLevelSetsWhatIsPrinted() throws Exception {
        // Agent options are comma-separated key=value pairs: debug adds debug lines, and error
        // hides info lines while instrumentation still happens.
        Jvm.Result debug = runExample("force=true,loglevel=debug");
        assertTrue(debug.out(), debug.out().contains("[debug] [Cinnamon] Checking for mixed cinnamon versions."));
        Jvm.Result error = runExample("force=true,loglevel=error");
        assertFalse(error.out(), error.out().contains("[info]"));
        assertTrue(error.out(), error.out().contains("interceptor calls: 2"));
    }

    @Test
    public void aSecondCopyOfTheAgentExits() throws Exception {
        // A byte-identical copy of the agent at another path, loaded next to the original, must
        // make the run exit with 1.
        Path copy = Files.createTempDirectory("agent-copy").resolve("agent-copy.jar");
        Files.copy(Path.of(Jvm.AGENT), copy, StandardCopyOption.REPLACE_EXISTING);
        Jvm.Result result = runExample("force=true", "-javaagent:" + copy);
        assertEquals(1, result.exit());
        assertTrue(result.out(), result.out().contains("More than one"));
        assertTrue(result.out(), result.out().contains("Java Agent is detected"));
    }

    @Test
    public void anotherAgentIsNoticedAndADatadogVersionRecorded() throws Exception {
        // A jar whose Premain-Class is examples.NoopAgent and whose manifest carries a version
        // attribute; it must be reported together with that version, and instrumentation must
        // still happen.
        Path dd = jar("dd-agent", "Premain-Class", "examples.NoopAgent", "dd-java-agent.version", "1.2.3");
        Jvm.Result result = runExample("force=true", "-javaagent:" + dd);
        assertTrue(result.out(), result.out().contains("Java Agent present: [" + dd + "]"));
        assertTrue(result.out(), result.out().contains("Agent found Datadog Agent version: 1.2.3"));
        assertTrue(result.out(), result.out().contains("interceptor calls: 2"));

        // Without the extra jar no such version line may appear.
        Jvm.Result none = runExample("force=true");
        assertFalse(none.out(), none.out().contains("Datadog"));
    }

    @Test
    public void mixedVersionsExitUnlessAllowed() throws Exception {
        // Only Implementation-Title jars advance the counter, and these two are made one after the
        // other, so a gets 1.0 and b gets 2.0; the agent must exit with 1 on that mix unless
        // mix=true.
        String cp = Jvm.appClasspath() + ":" + jar("a", "Implementation-Title", "telemetry-a", null, null)
                + ":" + jar("b", "Implementation-Title", "telemetry-b", null, null);
        Jvm.Result mixed = Jvm.run("-javaagent:" + Jvm.AGENT + "=force=true", "-cp", cp, EXAMPLE);
        assertEquals(1, mixed.exit());
        assertTrue(mixed.out(), mixed.out().contains("the following Telemetry modules were detected: [telemetry-a: 1.0, telemetry-b: 2.0]"));

        Jvm.Result allowed = Jvm.run("-javaagent:" + Jvm.AGENT + "=force=true,mix=true", "-cp", cp, EXAMPLE);
        assertEquals(0, allowed.exit());
        assertTrue(allowed.out(), allowed.out().contains("interceptor calls: 2"));
    }

    @Test
    public void attachingInstrumentsWhatLoadsAfterwards() throws Exception {
        // The target prints ready and blocks on a line of input; the agent is attached while it
        // waits, and the newline lets it run the Jaeger example, whose classes load only after the
        // attach.
        Process target = Jvm.start(List.of("-cp", Jvm.appClasspath(), "examples.AttachTarget"));
        try {
            assertEquals("ready", new java.io.BufferedReader(new java.io.InputStreamReader(target.getInputStream())).readLine());
            com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(String.valueOf(target.pid()));
            vm.loadAgent(Jvm.AGENT, "force=true");
            vm.detach();
            target.getOutputStream().write('\n');
            target.getOutputStream().flush();
            // readAllBytes returns once the target's output ends, which happens when it exits.
            String out = new String(target.getInputStream().readAllBytes());
            assertTrue(out, out.contains("Agent version 2.16.2"));
            assertTrue(out, out.contains("interceptor calls: 2"));
        } finally {
            target.destroy();
        }
    }

    /**
     * Shared across calls; its parity picks the version written into Implementation-Title jars.
     */
    private static int jars = 0;

    /** A jar with a manifest attribute and, optionally, one text entry. */
    static Path jar(String name, String attribute, String value, String entry, String content) throws Exception {
        // Implementation-Title jars also get a vendor id and a version that alternates 1.0, 2.0 by
        // call, which the mixed-version test depends on.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(attribute, value);
        if (attribute.equals("Implementation-Title")) {
            attributes.putValue("Implementation-Version", ++jars % 2 == 1 ? "1.0" : "2.0");
            attributes.putValue("Implementation-Vendor-Id", "com.lightbend.cinnamon");
        }
        // A new temp directory for each call, so two jars with the same name never collide.
        Path jar = Files.createTempDirectory(name).resolve(name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            if (entry != null) {
                out.putNextEntry(new JarEntry(entry));
                out.write(content.getBytes());
            }
        }
        return jar;
    }
}

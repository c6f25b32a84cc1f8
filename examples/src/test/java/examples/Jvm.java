/*
 * Test helper that reads the build's system properties (agent.jar, app.classpath, app.classes) to
 * compose classpaths and launches child JVMs from the running java.home with stderr merged into
 * stdout. run reads the child's whole output before waiting, then returns exit code and text as a
 * Result. jaegerClassDirectory and jaegerDependencies split the dependency classpath around the
 * jaeger-core jar, so the tool can rewrite Jaeger classes in a directory while everything else
 * stays in jars. rewrite runs AgentBuilder on one copied class and loads the result in a loader
 * parented by the platform loader.
 */
package examples;

import cinnamon.agent.core.util.AgentBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Starts JVMs the way users start the agent and the examples.
 */
public final class Jvm {
    public static final String AGENT = System.getProperty("agent.jar");

    public record Result(int exit, String out) { }

    /** The examples' own classes and their dependencies, without the agent's modules. */
    public static String appClasspath() throws IOException {
        // app.classpath names a file holding the dependency classpath; it is read and trimmed of
        // surrounding whitespace, then followed by the main and test class directories.
        return String.join(File.pathSeparator,
                Files.readString(Paths.get(System.getProperty("app.classpath"))).trim(),
                System.getProperty("app.classes"), testClasses());
    }

    public static String testClasses() {
        // Test classes are taken from a test-classes directory beside the main classes directory.
        return Paths.get(System.getProperty("app.classes")).resolveSibling("test-classes").toString();
    }

    /** An example's main class with its arguments, started with the agent (forced) or without. */
    public static Result example(boolean agent, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        if (agent) {
            // force=true is always passed when the agent is used.
            command.add("-javaagent:" + AGENT + "=force=true");
        }
        command.addAll(List.of("-cp", appClasspath(), main));
        command.addAll(List.of(args));
        return run(command);
    }

    public static Result run(String... args) throws Exception {
        return run(Arrays.asList(args));
    }

    public static Result run(List<String> args) throws Exception {
        Process process = start(args);
        // Reading to the end first drains the pipe; the wait after it is bounded at 60 seconds,
        // and exitValue throws IllegalThreadStateException if the process is still running then.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return new Result(process.exitValue(), out);
    }

    public static Process start(List<String> args) throws IOException {
        List<String> command = new ArrayList<>();
        // The child uses the same Java installation as the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(args);
        // stderr is merged, so Result.out holds both streams in one text.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A copy of the jaeger-core classes, for the class-directory runs. */
    public static Path jaegerClassDirectory() throws Exception {
        Path dir = Files.createTempDirectory("jaeger-classes");
        // Takes the first entry containing jaeger-core; orElseThrow fails the call when none is
        // found.
        String jar = Arrays.stream(appClasspath().split(File.pathSeparator))
                .filter(p -> p.contains("jaeger-core")).findFirst().orElseThrow();
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Path file = dir.resolve(entry.getName());
                // Directory entries are skipped, and parents are created for each file, which also
                // covers jars that have no directory entries.
                if (!entry.isDirectory()) {
                    Files.createDirectories(file.getParent());
                    Files.copy(zip.getInputStream(entry), file);
                }
            }
        }
        return dir;
    }

    /** The dependencies of the examples without jaeger-core. */
    public static String jaegerDependencies() throws IOException {
        // The app.classpath file's entries minus jaeger-core, so the -d runs resolve Jaeger's
        // dependencies without the unmodified Jaeger classes.
        return String.join(File.pathSeparator, Arrays.stream(
                Files.readString(Paths.get(System.getProperty("app.classpath"))).trim().split(File.pathSeparator))
                .filter(p -> !p.contains("jaeger-core")).toList());
    }

    /**
     * Rewrites a directory holding the named class (from the tests' classpath) with the given
     * transformations, and loads the result apart from the tests' classes.
     */
    public static ClassLoader rewrite(boolean fatalErrors, String className, AgentBuilder.TransformerBuilder transformations) throws Exception {
        Path dir = Files.createTempDirectory("rewrite");
        // className serves both as a file path and as a resource name, so it is the
        // slash-separated form.
        Path file = dir.resolve(className + ".class");
        Files.createDirectories(file.getParent());
        // getResourceAsStream returns null for an unknown resource, and Files.copy then throws
        // NullPointerException.
        try (InputStream in = Jvm.class.getClassLoader().getResourceAsStream(className + ".class")) {
            Files.copy(in, file);
        }
        // Transforms only classes whose names start with className, using the given transformers,
        // against a loader that has no URLs and only the platform loader as parent.
        new AgentBuilder.Default(fatalErrors)
                .filterStartsWith(className, (resources, name) -> transformations.getTransformers())
                .runOn(dir, new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader()));
        // A separate loader over the rewritten directory, parented by the platform loader, so the
        // tests' own copy of the class cannot shadow the rewritten one.
        return new URLClassLoader(new URL[]{dir.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
    }
}

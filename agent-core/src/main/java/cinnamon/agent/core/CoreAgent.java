/*
 * Bootstraps the agent: premain parses comma-separated key=value arguments into the static flags.
 * It then checks the Java version, mixed module versions on the classpath and duplicate agent
 * jars, and installs an AgentBuilder assembled from the delegate's transformer adders. main runs
 * the same builder offline over a class directory, with options given as flag/value pairs. The
 * static LOGGER, LOG and flags are shared with other classes, so premain must set them before
 * instrumentation begins. It also keeps a concurrent registry of detected module versions and runs
 * the deprecation check as each version is recorded.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.ClassDirectoryTransformer;
import cinnamon.agent.core.util.ManifestInfo;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.util.JavaAgentReader;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.logging.LoggingProvider;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class CoreAgent {
    /**
     * Starts at INFO and is replaced when a loglevel argument or option is given. Loggers already
     * obtained from it keep the old provider.
     */
    private static LoggingProvider LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.INFO);

    /**
     * Call this method only after the logger has been set up properly.
     */
    public static Logger getLog() {
        return LOGGER.get("Cinnamon");
    }

    public static Logger getLog(String name) {
        return LOGGER.get("Cinnamon: " + name);
    }

    /**
     * Initialised after LOGGER because of declaration order, so it uses the default INFO provider
     * until premain or main replaces it.
     */
    private static Logger LOG = getLog();

    /**
     * Set only by premain from its arguments; each stays false unless its argument enables it.
     */
    public static boolean SAFE = false, FORCE = false, MIX = false, SUPPRESS_DEPRECATIONS = false;
    private static final String
            ARG_LOGLEVEL = "loglevel=",
            ARG_SAFE = "safe=",
            ARG_FORCE = "force=",
            ARG_MIX = "mix=",
            ARG_SUPPRESS_DEPRECATIONS = "suppress.deprecations=";

    /**
     * Compared by exact string equality with the JVM specification version, so "1.8" and "11"
     * match but "17" does not.
     */
    private static final String[] COMPATIBLE_JAVA_VERSIONS = new String[]{"1.8", "11"};

    /**
     * Concurrent because versions may be recorded from several threads. A module added again
     * replaces its earlier version, and null keys or values are rejected.
     */
    private static final Map<String, String> moduleVersions = new ConcurrentHashMap<>();

    public static void addModuleVersion(final String module, final String version) {
        moduleVersions.put(module, version);
    }

    public static void addModuleVersionAndLog(String moduleName, String module, String version) {
        addModuleVersionAndLog(moduleName, module, new Version(version));
    }

    /**
     * Logs first, then warns about deprecation unless suppressed, then stores the version's
     * toString form under the module key.
     */
    public static void addModuleVersionAndLog(String moduleName, String module, Version version) {
        LOG.info("Agent found " + moduleName + " version: " + version);
        if (!SUPPRESS_DEPRECATIONS) {
            DeprecatedVersionsChecker.checkModule(moduleName, module, version);
        }
        addModuleVersion(module, version.toString());
    }

    /**
     * Read-only view of the live map, so later additions show through it.
     */
    public static Map<String, String> getModuleVersions() {
        return Collections.unmodifiableMap(moduleVersions);
    }

    public static boolean isCompatibleJavaVersion(String javaVersionProperty) {
        for (String compatibleVersion : COMPATIBLE_JAVA_VERSIONS) {
            if (compatibleVersion.equals(javaVersionProperty)) {
                return true;
            }
        }
        return false;
    }

    public static Instrumentation instrumentation = null;

    /**
     * Stores the Instrumentation for other code to read, then applies settings in a fixed order:
     * argument parsing, version warnings, mixed-version exit, duplicate-agent exit, then
     * installation. Installation happens only when the Java version is compatible or FORCE is on.
     */
    public static void premain(String args, Instrumentation instr, AgentDelegate delegate) {
        instrumentation = instr;
        if (args != null) {
            // Unknown keys are ignored, and a later key overrides an earlier one, e.g.
            // "safe=on,safe=no" leaves SAFE false.
            for (String arg : args.split(",")) {
                if (arg.startsWith(ARG_LOGLEVEL)) {
                    // Replaces both the provider and LOG, so messages after this point use the new
                    // level.
                    LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(arg.substring(ARG_LOGLEVEL.length())));
                    LOG = getLog();
                } else if (arg.startsWith(ARG_SAFE)) {
                    SAFE = isEnabled(arg.substring(ARG_SAFE.length()).toLowerCase());
                } else if (arg.startsWith(ARG_FORCE)) {
                    FORCE = isEnabled(arg.substring(ARG_FORCE.length()).toLowerCase());
                } else if (arg.startsWith(ARG_MIX)) {
                    MIX = isEnabled(arg.substring(ARG_MIX.length()).toLowerCase());
                } else if (arg.startsWith(ARG_SUPPRESS_DEPRECATIONS)) {
                    SUPPRESS_DEPRECATIONS = isEnabled(arg.substring(ARG_SUPPRESS_DEPRECATIONS.length()).toLowerCase());
                }
            }
        }

        // Uses the specification version, e.g. "11", rather than a full build version string.
        String javaVersion = System.getProperty("java.vm.specification.version");
        boolean isCompatibleJavaVersion = isCompatibleJavaVersion(javaVersion);

        if (!isCompatibleJavaVersion) {
            LOG.warn("!! Java version " + javaVersion
                    + " is not officially supported by Telemetry. "
                    + "Telemetry expects one of the following versions: "
                    + String.join(", ", COMPATIBLE_JAVA_VERSIONS));
            if (FORCE) {
                LOG.warn("!! The agent has been configured to FORCE attempted instrumentation.");
            }
        }

        // With MIX off, mixed module versions end the JVM with status 1 before any instrumentation
        // is installed.
        if (!MIX) {
            LOG.debug("Checking for mixed cinnamon versions.");
            final ManifestInfo info = new ManifestInfo("com.lightbend.cinnamon");
            if (info.containsMixedVersions()) {
                // Sorts modules by version, keeps that order through a LinkedHashMap and formats
                // them as "[module: version, ...]".
                final String modules = info.getModules().entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(
                        Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1, LinkedHashMap::new
                )).entrySet().stream().map(entry -> entry.getKey() + ": " + entry.getValue()).collect(Collectors.joining(", ", "[", "]"));
                LOG.error(
                        "!! Having multiple different versions of Telemetry dependencies on your classpath is not supported, the following Telemetry modules were detected: "
                                + modules + ". The JVM will now shut down. "
                                + "If you wish to explicitly enable this behaviour, see: "
                                + "https://docs.telemetry.example/current/project/mixed-versions.html"
                );
                System.exit(1);
            }
        }

        // Each -javaagent path is classified by its jar manifest. Two or more jars with this
        // agent's Premain-Class end the JVM with status 1, while other agents only produce an info
        // message.
        List<String> javaAgents = JavaAgentReader.getJavaAgents();
        List<String> cinnamonAgentsPaths = javaAgents.stream().filter(CoreAgent::isCinnamonAgent).collect(Collectors.toList());

        if (cinnamonAgentsPaths.size() > 1) {
            final String cinAgentNames = cinnamonAgentsPaths.stream().collect(Collectors.joining(", ", "[", "]"));

            LOG.error("!! More than one Lightbend Telemetry Java Agent is detected: " + cinAgentNames + ". Remove extra -javaagent argument! Exiting...");
            System.exit(1);
        }

        List<String> nonCinnamonAgentPaths = javaAgents.stream().filter(n -> !isCinnamonAgent(n)).collect(Collectors.toList());
        if (nonCinnamonAgentPaths.size() > 0) {
            String nonCinAgentNames = nonCinnamonAgentPaths.stream().collect(Collectors.joining(", ", "[", "]"));
            LOG.info("!! There is at least one NON Lightbend Telemetry Java Agent present: " + nonCinAgentNames + ". It may interfere with the Lightbend Telemetry Java Agent!");
        }

        if (isCompatibleJavaVersion || FORCE) {
            LOG.info(delegate::infoGreetingMessage);
            if (args != null) {
                LOG.info("Cinnamon Agent arguments: " + args);
            }

            // Each adder returns the builder to use next, so adders run in the order the delegate
            // lists them.
            AgentBuilder builder = new AgentBuilder.Default();
            for (TransformerFilterAdder tfa : delegate.getTransformerFilterAdders()) {
                builder = tfa.addTransformerFilter(builder);
            }

            builder.installOn(instrumentation);
        }
    }

    /**
     * Expects an already lowercased value; only "true", "yes" and "on" enable a flag, so "1" or an
     * empty value leaves it off.
     */
    private static boolean isEnabled(String value) {
        return "true".equals(value) || "yes".equals(value) || "on".equals(value);
    }

    /**
     * A jar whose Premain-Class is cinnamon.agent.Agent counts as this agent; an unreadable jar is
     * logged at debug and treated as another agent.
     */
    private static boolean isCinnamonAgent(String path) {
        try (final JarFile jar = new JarFile(path)) {
            String mainClass = jar.getManifest().getMainAttributes().getValue("Premain-Class");
            return ("cinnamon.agent.Agent".equals(mainClass));
        } catch (IOException e) {
            LOG.debug("Couldn't read manifest: " + path);
            return false;
        }
    }

    private static final String OPT_CLASS_DIRECTORY = "-d";
    private static final String OPT_CLASSPATH = "-cp";
    private static final String OPT_LOGLEVEL = "-loglevel";
    private static final String OPT_FATAL_ERRORS = "-fatal-errors";
    private static final String OPT_VERSION = "-version";


    /**
     * Arguments are read as key/value pairs, two at a time. A trailing key without a value maps to
     * null, so a lone "-d" is reported as missing.
     */
    public static void main(final String[] args, AgentDelegate delegate) {
        final Map<String, String> parsedArgs = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            final String key = args[i];
            // A no-value flag ends option parsing
            if (OPT_VERSION.equals(key) || OPT_FATAL_ERRORS.equals(key)) {
                parsedArgs.put(key, "true");
                break;
            } else {
                String value = i + 1 < args.length ? args[i + 1] : null;
                parsedArgs.put(key, value);
            }
        }

        String classDirectory = parsedArgs.get(OPT_CLASS_DIRECTORY);
        String classpath = parsedArgs.get(OPT_CLASSPATH);
        String logLevel = parsedArgs.get(OPT_LOGLEVEL);
        // The flag only needs to be present; its stored value "true" is not inspected.
        boolean fatalErrors = parsedArgs.get(OPT_FATAL_ERRORS) != null;
        if (logLevel != null) {
            LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(logLevel));
            // Unlike premain, this logger is named after the class's simple name rather than
            // obtained from getLog.
            LOG = LOGGER.get(CoreAgent.class.getSimpleName());
        }

        LOG.info(delegate::infoGreetingMessage);

        // -version only prints the greeting and exits before any class directory is required.
        if (parsedArgs.get(OPT_VERSION) != null) {
            return;
        }

        if (classDirectory == null) {
            LOG.error("Class directory option (" + OPT_CLASS_DIRECTORY + ") is required when transforming directories");
        } else {
            Path classDirPath = Paths.get(classDirectory);
            // The classpath string becomes the URLs of a loader that resolves dependencies during
            // the transformation.
            URL[] urls = ClassDirectoryTransformer.classpathToUrls(classpath);
            URLClassLoader classLoader = new URLClassLoader(urls);

            LOG.debug(() -> "Transform class directory: " + classDirPath);
            LOG.debug(() -> "With dependency classpath: " + Arrays.toString(urls));
            LOG.debug(() -> "Fatal errors: " + fatalErrors);

            // Passes fatalErrors into the builder, which premain never does.
            AgentBuilder builder = new AgentBuilder.Default(fatalErrors);
            for (TransformerFilterAdder tfa : delegate.getTransformerFilterAdders()) {
                builder = tfa.addTransformerFilter(builder);
            }
            // try-with-resources closes the dependency loader after runOn. An IOException from
            // this block is logged at debug and not rethrown.
            try (URLClassLoader dependencies = classLoader) {
                builder.runOn(classDirPath, dependencies);
            } catch (IOException e) {
                LOG.debug("Couldn't close the dependency classpath", e);
            }
        }
    }

    /**
     * Starts empty and holds whatever was set last, with no history or synchronisation.
     */
    private static String lastErrorMessage = "";
    public static void setLastErrorMessage(String message) {
        lastErrorMessage = message;
    }
    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }
}

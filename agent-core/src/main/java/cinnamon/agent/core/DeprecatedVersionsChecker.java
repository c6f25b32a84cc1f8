/*
 * Warns when a detected module version is older than a supported minimum. A fixed list of groups
 * matches module names by prefix, and the first matching group supplies the support-end text for
 * the warning. CoreAgent calls checkModule each time it records a module version, unless
 * deprecation warnings are suppressed.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeprecatedVersionsChecker {
    /**
     * Taken once when this class is initialised, so a later logger replacement in CoreAgent is not
     * seen here.
     */
    private static Logger LOG = CoreAgent.getLog();

    /**
     * Order matters: checkModule uses the first group that matches, so at most one warning is
     * logged per call.
     */
    private static final List<DeprecatedGroup> deprecatedModules = Arrays.asList(
            new DeprecatedGroup("lagom", new Version("1.6.0"), "Apr 16, 2021"),
            new DeprecatedGroup("play", new Version("2.8.0"), "Feb 1, 2021"),
            new DeprecatedGroup("akka-stream-kafka", new Version("2.0.0"), "Jan 15, 2021"),
            new DeprecatedGroup("akka-actor", new Version("2.6.0"), "Nov 6, 2020")
    );

    /**
     * Example: module "akka-actor-typed" at version 2.5.x matches the "akka-actor" prefix and is
     * below 2.6.0, so it warns. At 2.6.0 or above nothing is logged.
     */
    public static void checkModule(final String name, final String module, final Version found) {
        deprecatedModules
                .stream()
                .filter(mod -> mod.shouldWarn(module, found))
                .findFirst()
                .ifPresent(group -> LOG.warn(() ->
                        "Lightbend support for " + name + " " + found + " expired on " + group.since + ". " +
                        "Support for it in Lightbend Telemetry is now deprecated and will be removed in a future release."));
    }

    /**
     * A set of name prefixes plus the lowest version that does not trigger a warning.
     */
    static class DeprecatedGroup {
        private final Version minimalVersion;
        private final String since;
        private final Set<String> includes, excludes;

        /**
         * Uses fresh mutable sets so including and excluding can add prefixes afterwards.
         */
        public DeprecatedGroup(final String include, final Version minimalVersion, final String since) {
            this(minimalVersion, since, new HashSet<>(), new HashSet<>());
            including(include);
        }

        /**
         * Keeps the given sets directly, so later changes to them through this group or its
         * callers affect matching.
         */
        public DeprecatedGroup(Version minimalVersion, String since, Set<String> includes, Set<String> excludes) {
            this.minimalVersion = minimalVersion;
            this.since = since;
            this.includes = includes;
            this.excludes = excludes;
        }

        public DeprecatedGroup including(final String... prefix) {
            includes.addAll(Arrays.asList(prefix));
            return this;
        }

        public DeprecatedGroup excluding(final String... prefix) {
            excludes.addAll(Arrays.asList(prefix));
            return this;
        }

        /**
         * Both conditions are required: the name must match and the version must be strictly below
         * the minimum.
         */
        public boolean shouldWarn(final String module, final Version version) {
            return nameMatches(module) && version.compareTo(minimalVersion) < 0;
        }

        private boolean nameMatches(final String module) {
            // A module matches if it starts with any include and with no exclude. With the exclude
            // set empty, noneMatch is true, so only the includes decide.
            return (includes.stream().anyMatch(module::startsWith) && excludes.stream().noneMatch(module::startsWith));
        }
    }
}

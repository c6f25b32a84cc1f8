/*
 * Picks which Lagom support jars to load for a detected Lagom and Scala version pair, and carries
 * those versions along with the chosen jar names. selectFor first rejects a Lagom version below
 * the module's minimum, or a Scala version below SCALA_2_12. It then builds one jar name from the
 * implementation line, the optional module name and the Scala binary line. It returns null with a
 * warning when no jar fits, and otherwise hands the names to ClassBytesLoader.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class LagomInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG = CoreAgent.getLog(LagomInstrumenterData.class.getSimpleName());

    private final Version version;
    private final Version scalaVersion;
    private final String spiJar;

    public LagomInstrumenterData(String[] jarNames, Version version, Version scalaVersion, String spiJar) {
        super(jarNames);
        this.version = version;
        this.scalaVersion = scalaVersion;
        this.spiJar = spiJar;
    }

    /**
     * The module name is put between dashes only when one was given, so null gives "lagom-spi.jar"
     * and "projection" gives "lagom-projection-spi.jar".
     */
    public String getSPIJarName() {
        String suffix = (spiJar == null) ? "" : "-" + spiJar;
        return "lagom" + suffix + "-spi.jar";
    }

    public Version getVersion() {
        return version;
    }

    public Version getScalaVersion() {
        return scalaVersion;
    }

    public static Version minScalaVersion(Version version) {
        return ScalaVersions.SCALA_2_12;
    }

    /**
     * Modules whose name contains "projection" need LAGOM_162_VERSION and all others accept
     * LAGOM_15_VERSION. The test is a substring match, so the dash-prefixed "-projection" passed
     * by selectFor also matches. A null argument is not handled here.
     */
    public static Version minLagomVersion(String spiJar) {
        if (spiJar.contains("projection"))
            return LagomVersions.LAGOM_162_VERSION;
        else
            return LagomVersions.LAGOM_15_VERSION;
    }

    public static LagomInstrumenterData selectFor(Version version, Version scalaVersion, String spiName) {
        // The dash is added once here so jar names read "lagom16x-foo-..." with a module and
        // "lagom16x-..." without one, while the constructor still receives the bare spiName.
        String spiJar = (spiName == null) ? "" : "-" + spiName;
        Version minVersion = minLagomVersion(spiJar);
        Version minScala = ScalaVersions.SCALA_2_12;

        if (version.compareTo(minVersion) < 0) {
            LOG.warn("This Cinnamon version does not support lagom" + spiJar + " " + version +
                     ". Minimum required version for this module is " + minVersion + ". Please contact Lightbend support.");
            return null;
        }
        if (scalaVersion.compareTo(minScala) < 0) {
            LOG.warn("This Cinnamon version does not support Scala " + minScala + " for Lagom " + version.toString() + " . Please contact Lightbend support.");
            return null;
        }

        LagomInstrumenterData data = null;
        String[] jarNames = null;
        // Lagom at or above LAGOM_16_VERSION uses the "16x" implementation jars, and anything
        // older uses the "1x" ones.
        String impl = (version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0) ? "16x" : "1x";

        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
            if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                // For example, Lagom 1.6, Scala 2.12 and module "foo" give
                // "lagom16x-foo-212-spi-impl.jar", and no module gives "lagom16x-212-spi-impl.jar".
                jarNames = new String[] {
                        "lagom" + impl + spiJar + "-212-spi-impl.jar"
                };
            } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0 && version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0) {
                // Scala 2.13 jars exist only for the 16x line, so Lagom below LAGOM_16_VERSION on
                // Scala 2.13 leaves jarNames null and ends in the warning below.
                jarNames = new String[] {
                        "lagom" + impl + spiJar + "-213-spi-impl.jar"
                };
            }
        }

        if (jarNames != null) {
            data = new LagomInstrumenterData(jarNames, version, scalaVersion, spiName);
        } else {
            LOG.warn("Unsupported Lagom version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Lagom classes!");
        }

        return data;
    }
}

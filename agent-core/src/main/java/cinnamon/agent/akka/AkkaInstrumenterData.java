/*
 * Decides which SPI implementation jars to load for a given Akka version, Scala version and
 * optional module suffix, and carries those choices to the instrumenters. selectFor checks the
 * minimum Akka version for the suffix and the Scala 2.12 floor, then builds the jar name from a
 * version tag, the suffix and the Scala binary version; it returns null and logs a warning when
 * any step rejects the input. The chosen jars go to the ClassBytesLoader superclass, while a
 * second loader over the matching SPI jar backs resourceTransformer.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

/**
 * Information about Akka instrumentation
 */
public final class AkkaInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG = CoreAgent.getLog(AkkaInstrumenterData.class.getSimpleName());

    private final Version version;
    private final Version scalaVersion;
    /**
     * Module suffix without a dash, such as "typed", or null for the base module; it picks the SPI
     * jar name.
     */
    private final String spiJar;

    public AkkaInstrumenterData(String[] jars, Version version, Version scalaVersion, String spiJar) {
        super(jars);
        this.version = version;
        this.scalaVersion = scalaVersion;
        this.spiJar = spiJar;
        // The SPI jar gets its own ClassBytesLoader, separate from the implementation jars handed
        // to super.
        this.resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
    }

    public String getSPIJarName() {
        // Example: spiJar null gives "akka-spi.jar"; spiJar "typed" gives "akka-typed-spi.jar".
        String classifier = spiJar == null ? "" : "-" + spiJar;
        return "akka" + classifier + "-spi.jar";
    }

    public Version getVersion() {
        return version;
    }

    public Version getScalaVersion() {
        return scalaVersion;
    }

    /**
     * Expects the dashed form and must not be null; selectFor passes "" when there is no suffix.
     * Any suffix containing "typed" needs Akka 2.6.1, everything else needs 2.5.
     */
    public static Version minAkkaVersion(String dashedSuffix) {

        if(dashedSuffix.contains("typed")) return AkkaVersions.AKKA_261_VERSION;
        else return AkkaVersions.AKKA_25_VERSION;
    }

    public static AkkaInstrumenterData selectFor(Version version, Version scalaVersion) {
        return selectFor(version,scalaVersion,null);
    }

    /**
     * Returns null after a warning when Akka is below the module minimum, Scala is below 2.12, or
     * no jar matches; jar names are built only for Akka from 2.5 up to but not including 2.7, with
     * Scala below 2.14.
     */
    public static AkkaInstrumenterData selectFor(Version version, Version scalaVersion, String suffix) {
        AkkaInstrumenterData data = null;
        String[] jars = null;
        String dashedSuffix = suffix == null ? "" : ("-" + suffix);

        Version minAkkaVersion = minAkkaVersion(dashedSuffix);
        Version minScalaVersion = ScalaVersions.SCALA_2_12;

        if(version.compareTo(minAkkaVersion) < 0) {
            LOG.warn("This Cinnamon version does not support akka" + dashedSuffix + " "+ version +". Minimum required version for this module is " + minAkkaVersion + ". Please contact Lightbend support.");
            return null;
        }

        if(scalaVersion.compareTo(minScalaVersion) < 0) {
            LOG.warn("This Cinnamon version does not support Scala " + minScalaVersion + " for Akka " + version.toString() +" . Please contact Lightbend support.");
            return null;
        }
        if(version.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0 && scalaVersion.compareTo(minScalaVersion) >= 0 &&
                version.compareTo(AkkaVersions.AKKA_27_VERSION) < 0) {
            // Any suffix forces the "2x" tag even on Akka 2.6; without a suffix, 2.6.x gets "26x"
            // and 2.5.x gets "2x".
            String akkaVersionTag;
            if(suffix != null) akkaVersionTag = "2x";
            else if(version.compareTo(AkkaVersions.AKKA_26_VERSION) >= 0) akkaVersionTag = "26x";
            else akkaVersionTag = "2x";

            // Example: Akka 2.6.10 on Scala 2.13.1 with no suffix gives
            // "akka26x-213-spi-impl.jar"; with suffix "typed" on Scala 2.12 it gives
            // "akka2x-typed-212-spi-impl.jar". Scala 2.14 and above leaves jars null.
            if(scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0)
                jars = new String[] { "akka" + akkaVersionTag + dashedSuffix + "-212-spi-impl.jar"};
            else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0)
                jars = new String[] { "akka" + akkaVersionTag + dashedSuffix + "-213-spi-impl.jar"};
        }

        // The undashed suffix becomes spiJar, so the typed case reads resources from
        // "akka-typed-spi.jar".
        if(jars != null) data = new AkkaInstrumenterData(jars, version, scalaVersion, suffix);
        else LOG.warn("Unsupported Akka " + dashedSuffix +" version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Akka " + dashedSuffix +" classes!");
        return data;
    }

    public static AkkaInstrumenterData selectFor(String versionText, Version scalaVersion) {
        return selectFor(new Version(versionText), scalaVersion);
    }

    /**
     * Set in the constructor after spiJar, so getSPIJarName sees the suffix.
     */
    private final Resources resourcesForSPI;

    /**
     * Leaves each class transformation unchanged and only widens resource lookup: anything not
     * found in the given resources is sought in the SPI jar. resourcesForSPI is read when
     * resources is called, after the constructor has set it.
     */
    public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
        @Override
        public AgentBuilder.Transformation transform(String name, AgentBuilder.Transformation transformation) throws Exception {
            return transformation;
        }

        @Override
        public Resources resources(Resources resources) {
            return resources.fallbackTo(resourcesForSPI);
        }
    };
}

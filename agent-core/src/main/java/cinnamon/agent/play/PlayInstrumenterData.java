/*
 * Maps a Play and Scala version pair to the support jars to load, pairing one Scala-line
 * implementation jar with the shared play-spi.jar in every supported case. Any pair outside the
 * table yields null and a warning. The chosen names go to ClassBytesLoader, and the versions stay
 * available to the transformer adders through the getters.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public final class PlayInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG = CoreAgent.getLog(PlayInstrumenterData.class.getSimpleName());

    private final Version version;
    private final Version scalaVersion;

    public PlayInstrumenterData(String[] jarNames, Version version, Version scalaVersion) {
        super(jarNames);
        this.version = version;
        this.scalaVersion = scalaVersion;
    }

    public Version getVersion() {
        return version;
    }

    public Version getScalaVersion() {
        return scalaVersion;
    }

    public static PlayInstrumenterData selectFor(Version version, Version scalaVersion) {
        PlayInstrumenterData data = null;
        String[] jarNames = null;

        // Play below PLAY_27_VERSION gets no jars at all.
        if (version.compareTo(PlayVersions.PLAY_27_VERSION) >= 0) {
            if (version.compareTo(PlayVersions.PLAY_28_VERSION) < 0) {
                // Between PLAY_27_VERSION and PLAY_28_VERSION, Scala must be at least SCALA_2_12
                // and below SCALA_2_14; for example, Scala 2.13 selects play-213-spi-impl.jar.
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
                    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                        jarNames = new String[] {
                                "play-212-spi-impl.jar",
                        		"play-spi.jar"
                        };
                    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                        jarNames = new String[] {
                                "play-213-spi-impl.jar",
                        		"play-spi.jar"
                        };
                    }
                }
            } else {
                // From PLAY_28_VERSION on there is no lower Scala bound here: any Scala below
                // SCALA_2_13 selects the play28-212 jar, and SCALA_2_14 or newer selects nothing.
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    jarNames = new String[] {
                            "play28-212-spi-impl.jar",
                        	"play-spi.jar"
                    };
                } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    jarNames = new String[] {
                            "play28-213-spi-impl.jar",
                        	"play-spi.jar"
                    };
                }
            }
        }

        if (jarNames != null) {
            data = new PlayInstrumenterData(jarNames, version, scalaVersion);
        } else {
            LOG.warn("Unsupported Play version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Play classes!");
        }

        return data;
    }
}

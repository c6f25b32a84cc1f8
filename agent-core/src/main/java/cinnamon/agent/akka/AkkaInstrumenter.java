package cinnamon.agent.akka;

import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;

import java.util.Optional;

/**
 * What the Akka modules share: the version of Akka in the application.
 */
public final class AkkaInstrumenter {
    private AkkaInstrumenter() { }

    /**
     * The version that akka.Version$ holds as `current`; empty when it is not found.
     */
    public static Optional<Version> getAkkaVersion(Resources resources) {
        return new VersionReader("akka/Version$.class", "current").readFrom(resources);
    }
}

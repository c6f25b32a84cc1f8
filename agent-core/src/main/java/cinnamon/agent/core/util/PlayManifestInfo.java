package cinnamon.agent.core.util;

/**
 * The versions that Play's module jars give in their manifests.
 */
public final class PlayManifestInfo {
    public static final ManifestInfo INSTANCE = new ManifestInfo("com.typesafe.play");

    private PlayManifestInfo() { }
}

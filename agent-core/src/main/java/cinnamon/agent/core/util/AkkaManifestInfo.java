package cinnamon.agent.core.util;

/**
 * The versions that Akka's module jars give in their manifests.
 */
public final class AkkaManifestInfo {
    public static final AkkaManifestInfo INSTANCE = new AkkaManifestInfo(new ManifestInfo("com.typesafe.akka"));

    private final ManifestInfo manifestInfo;

    private AkkaManifestInfo(ManifestInfo manifestInfo) {
        this.manifestInfo = manifestInfo;
    }

    /**
     * The module's manifest version, or the Akka core version when its manifest gives none.
     */
    public Version getVersion(String module, Version akkaVersion) {
        return manifestInfo.getVersion(module).orElse(akkaVersion);
    }
}

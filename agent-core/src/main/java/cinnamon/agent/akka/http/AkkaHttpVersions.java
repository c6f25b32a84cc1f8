/*
 * Akka HTTP version thresholds that the instrumenters compare against. MINIMUM_VERSION_AKKA_HTTP
 * aliases 10.1.9, so changing the supported floor means repointing that alias.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Version;

public final class AkkaHttpVersions {
    private AkkaHttpVersions() {}
    // Oldest supported version
    public static final Version AKKA_HTTP_1019_VERSION = new Version("10.1.9");
    public static final Version AKKA_HTTP_1020_VERSION = new Version("10.2.0");
    public static final Version AKKA_HTTP_1023_VERSION = new Version("10.2.3");

    public static final Version MINIMUM_VERSION_AKKA_HTTP = AKKA_HTTP_1019_VERSION;
}

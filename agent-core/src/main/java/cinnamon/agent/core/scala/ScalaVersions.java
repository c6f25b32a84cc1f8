/*
 * Shared `Version` constants for Scala 2.12, 2.13 and 2.14; the private constructor blocks
 * instances.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

public final class ScalaVersions {
    public static final Version SCALA_2_12 = new Version("2.12");
    public static final Version SCALA_2_13 = new Version("2.13");
    public static final Version SCALA_2_14 = new Version("2.14");

    private ScalaVersions() {
    }
}

/*
 * Version constants for Lagom 1.5, 1.6 and 1.6.2; the private constructor keeps this class from
 * being instantiated.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.util.Version;

/**
 * Lagom versions that select the templates.
 */
public final class LagomVersions {
    public static final Version LAGOM_15_VERSION = new Version("1.5");
    public static final Version LAGOM_16_VERSION = new Version("1.6");
    public static final Version LAGOM_162_VERSION = new Version("1.6.2");

    private LagomVersions() { }
}

/*
 * Holds the Akka version thresholds that instrumenters compare against with compareTo or isAtLeast
 * to decide which transformations and SPI jars apply. Each constant is a final static field shared
 * by all callers.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.Version;

/**
 * Akka versions that are meaningful for instrumentation
 */
public final class AkkaVersions {

    private AkkaVersions() {} // do not instantiate

    /**
     * Lowest Akka version selectFor accepts for modules without "typed" in the suffix.
     */
    public static final Version AKKA_25_VERSION = new Version("2.5");
    public static final Version AKKA_255_VERSION = new Version("2.5.5");
    public static final Version AKKA_256_VERSION = new Version("2.5.6");
    public static final Version AKKA_257_VERSION = new Version("2.5.7");
    public static final Version AKKA_258_VERSION = new Version("2.5.8");
    public static final Version AKKA_2510_VERSION = new Version("2.5.10");
    public static final Version AKKA_2514_VERSION = new Version("2.5.14");
    public static final Version AKKA_2519_VERSION = new Version("2.5.19");
    public static final Version AKKA_2521_VERSION = new Version("2.5.21");
    public static final Version AKKA_2527_VERSION = new Version("2.5.27");
    public static final Version AKKA_2528_VERSION = new Version("2.5.28");
    public static final Version AKKA_26_VERSION = new Version("2.6");
    /**
     * Lowest Akka version for typed modules, as chosen by minAkkaVersion.
     */
    public static final Version AKKA_261_VERSION = new Version("2.6.1");
    public static final Version AKKA_262_VERSION = new Version("2.6.2");
    public static final Version AKKA_267_VERSION = new Version("2.6.7");
    public static final Version AKKA_269_VERSION = new Version("2.6.9");
    /**
     * From this version on, MailboxesAdapter returns the builder unchanged.
     */
    public static final Version AKKA_2615_VERSION = new Version("2.6.15");
    /**
     * Exclusive upper bound: selectFor builds no SPI jar name at or above this version.
     */
    public static final Version AKKA_27_VERSION = new Version("2.7");
}

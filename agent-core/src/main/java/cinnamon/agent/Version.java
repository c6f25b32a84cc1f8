package cinnamon.agent;

/** The Version of the Agent module */
public final class Version {
    /** The current Version of the Agent */
    public static final String current = "2.16.2";

    /**
     * Holds a constant only, so it is never instantiated.
     */
    private Version() { } // prevents instantiation
}

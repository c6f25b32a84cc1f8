package cinnamon.agent.play;

import cinnamon.agent.core.util.Version;

/**
 * Play versions that select the templates.
 */
public final class PlayVersions {
    public static final Version PLAY_27_VERSION = new Version("2.7");
    public static final Version PLAY_28_VERSION = new Version("2.8");

    private PlayVersions() { }
}

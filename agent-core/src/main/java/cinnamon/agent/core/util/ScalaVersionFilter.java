package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Finds the Scala version of the application (from the Scala library's library.properties) and,
 * on the first Scala class, records it like a module's, warning when it is below the minimum.
 * It registers no transformations itself.
 */
public class ScalaVersionFilter implements AgentBuilder.TransformerFilter {
    private static final Logger LOG = CoreAgent.getLog(ScalaVersionFilter.class.getSimpleName());

    private final Version minimumVersion;
    private volatile boolean hasDecided = false;

    public ScalaVersionFilter(Version minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    /**
     * The Scala version that the resources hold, or Version.ZERO when none is found.
     */
    public Version getScalaVersion(Resources resources) {
        byte[] bytes = resources.getResourceAsBytes("library.properties");
        if (bytes != null) {
            Properties properties = new Properties();
            try {
                properties.load(new ByteArrayInputStream(bytes));
                String version = properties.getProperty("version.number");
                if (version != null) {
                    return new Version(version);
                }
            } catch (IOException e) {
                LOG.debug("Cannot read Scala library.properties", e);
            }
        }
        return Version.ZERO;
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
        if (!hasDecided) {
            hasDecided = true;
            Version version = getScalaVersion(resources);
            if (version.compareTo(minimumVersion) < 0) {
                LOG.warn("Scala version " + version + " is below the supported minimum " + minimumVersion + ".");
            } else {
                CoreAgent.addModuleVersionAndLog("Scala", "scala", version);
            }
        }
        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
    }
}

/*
 * Finds the version of a Datadog Java agent among the JVM's Java agents by opening each agent file
 * as a zip and reading the first line of its dd-java-agent.version entry.
 */
package cinnamon.agent.datadog;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.util.JavaAgentReader;
import cinnamon.shaded.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DatadogAgentVersionReader {
    private static final Logger LOG = CoreAgent.getLog(DatadogAgentVersionReader.class.getSimpleName());
    private static final String DD_JAVA_AGENT_VERSION_RESOURCE = "dd-java-agent.version";

    public static Optional<String> getDatadogAgentVersion() {
        // Agents are tried in list order, and findFirst stops at the first one that yields a line,
        // so later agents are not opened.
        return JavaAgentReader.getJavaAgents().stream().flatMap(f -> {
            try (ZipFile zipFile = new ZipFile(f)) {
                ZipEntry entry = zipFile.getEntry(DD_JAVA_AGENT_VERSION_RESOURCE);
                if (entry != null) {
                    try (InputStream stm = zipFile.getInputStream(entry)) {
                        Optional<String> version =
                                new BufferedReader(new InputStreamReader(stm))
                                        .lines()
                                        .findFirst();
                        // An empty version file gives no line, and the agent is skipped.
                        if (version.isPresent()) {
                            return Stream.of(version.get());
                        }
                    }
                }
            } catch (IOException e) {
                // An unreadable or non-zip agent file is only logged at debug level and
                // contributes nothing.
                LOG.debug("Couldn't read Datadog agent version!", e);
            }
            return Stream.empty();
        }).findFirst();
    }
}

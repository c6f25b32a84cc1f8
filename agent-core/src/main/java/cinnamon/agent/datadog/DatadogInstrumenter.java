package cinnamon.agent.datadog;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.TransformerFilterAdder;

/**
 * Records and logs the version of a Datadog agent found among the -javaagent jars; it registers
 * no filter.
 */
public final class DatadogInstrumenter {
    public static final TransformerFilterAdder instance = builder -> {
        DatadogAgentVersionReader.getDatadogAgentVersion().ifPresent(version ->
                CoreAgent.addModuleVersionAndLog("Datadog Agent", "datadog-agent", version));
        return builder;
    };
}

package cinnamon.agent.core.util;

import java.util.List;

/**
 * What an agent hands to CoreAgent: its instrumentation modules and its greeting.
 */
public interface AgentDelegate {
    List<TransformerFilterAdder> getTransformerFilterAdders();

    String infoGreetingMessage();
}

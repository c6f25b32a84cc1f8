package cinnamon.agent.core.util;

/**
 * Registers a module's filters on the builder and returns the builder to use next.
 */
@FunctionalInterface
public interface TransformerFilterAdder {
    AgentBuilder addTransformerFilter(AgentBuilder builder);
}

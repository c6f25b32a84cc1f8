package cinnamon.agent.core.util;

/**
 * Adds a module's transformations, for the chosen templates in data, and returns the builder to
 * use next.
 */
@FunctionalInterface
public interface TransformerAdder<D> {
    AgentBuilder.TransformerBuilder addTransformers(AgentBuilder.TransformerBuilder builder, D data);
}

package cinnamon.agent.core.util;

import java.util.List;

/**
 * Makes template classes loadable in the class loader of the class being transformed (once, unless
 * that loader can already load them), then loads the forced classes through that loader so that
 * their own transformations run. The class being transformed itself is left as it is.
 */
public class ClassAddingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final List<String> addClasses;
    private final List<String> forceClasses;

    public ClassAddingTransformer(ClassBytesLoader classBytesLoader, List<String> addClasses, List<String> forceClasses) {
        this.classBytesLoader = classBytesLoader;
        this.addClasses = addClasses;
        this.forceClasses = forceClasses;
    }

    @Override
    public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) {
        for (String className : addClasses) {
            byte[] bytes = classBytesLoader.getClassBytes(className);
            if (bytes == null) {
                bytes = transformation.resources.getResourceAsBytes(className + ".class");
            }
            transformation.resources.addClass(className, bytes);
        }
        for (String className : forceClasses) {
            transformation.resources.forceClass(className);
        }
        return transformation;
    }
}

package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.MethodWrappingClassVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps methods (name plus descriptor) with template methods of the same descriptor, taken from the
 * given template class, or from the template named like the class being transformed.
 */
public class MethodWrappingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final String className;
    private final boolean isInterface;
    private final Map<String, String> methods;

    public MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String className) {
        this(classBytesLoader, className, false);
    }

    public MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String className, boolean isInterface) {
        this(classBytesLoader, className, isInterface, new HashMap<>());
    }

    private MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String className, boolean isInterface,
                                      Map<String, String> methods) {
        this.classBytesLoader = classBytesLoader;
        this.className = className;
        this.isInterface = isInterface;
        this.methods = methods;
    }

    /**
     * Wraps the method with the template's "around" method: createNewContext()X is wrapped by
     * aroundCreateNewContext()X.
     */
    public MethodWrappingTransformer wrap(String method) {
        return wrap("around" + method.substring(0, 1).toUpperCase() + method.substring(1), method);
    }

    /**
     * Wraps the method `wrapped` with the template method `wrapping` (both name plus descriptor).
     */
    public MethodWrappingTransformer wrap(String wrapping, String wrapped) {
        Map<String, String> wrapped_ = new HashMap<>(methods);
        wrapped_.put(wrapped, wrapping);
        return new MethodWrappingTransformer(classBytesLoader, className, isInterface, wrapped_);
    }

    @Override
    public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
        String sourceClass = className != null ? className : typeName;
        return transformation.withVisitor(new MethodWrappingClassVisitor(
                transformation.visitor, methods, getClassReader(classBytesLoader, sourceClass), sourceClass, isInterface));
    }
}

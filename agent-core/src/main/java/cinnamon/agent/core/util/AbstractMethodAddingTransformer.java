/*
 * Hands a set of method entries and a source class to an `AbstractMethodAddingClassVisitor` for
 * each transformed class. The constructor indexes the `NameAndAccess` entries by name once, and
 * `transform` reuses that index for every class. The source is either the fixed class given at
 * construction or, when that is null, the class being transformed. The source's reader is obtained
 * through the stored `ClassBytesLoader`.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.AbstractMethodAddingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AbstractMethodAddingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final Map<String, NameAndAccess> methods;
    private final String sourceClass;

    public AbstractMethodAddingTransformer(
            ClassBytesLoader classBytesLoader,
            List<NameAndAccess> methods,
            String sourceClass) {
        this.classBytesLoader = classBytesLoader;
        // `Collectors.toMap` throws `IllegalStateException` when two entries share a name, so
        // duplicate method names fail here in the constructor, not later during transformation.
        this.methods = methods.stream().collect(Collectors.toMap(NameAndAccess::getName, Function.identity()));
        this.sourceClass = sourceClass;
    }

    public AbstractMethodAddingTransformer(
            ClassBytesLoader classBytesLoader,
            List<NameAndAccess> methods) {
        this(classBytesLoader, methods, null);
    }

    @Override
    public AgentBuilder.Transformation transform(
            String sourceClass,
            AgentBuilder.Transformation transformation)
            throws Exception {
        // The parameter shadows the field, so `this.sourceClass` must be used for the fixed
        // source. Null falls back to the class now being transformed.
        String className = this.sourceClass != null ? this.sourceClass : sourceClass;
        return transformation.withVisitor(
                new AbstractMethodAddingClassVisitor(
                        transformation.visitor,
                        this.methods,
                        getClassReader(this.classBytesLoader, className),
                        className));
    }
}

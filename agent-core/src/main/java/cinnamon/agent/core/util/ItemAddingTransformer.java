/*
 * Sets up an `ItemAddingClassVisitor` for each transformed class, handing it name-keyed field and
 * method entries and a reader for a source class. The constructor builds both indexes once, and
 * `transform` reuses them for every class. The source is the fixed class given at construction or,
 * when that is null, the class being transformed, and its bytes are reached through the stored
 * `ClassBytesLoader`.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.ItemAddingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ItemAddingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final Map<String, NameAndAccess> fields;
    private final Map<String, NameAndAccess> methods;
    private final String sourceClass;

    public ItemAddingTransformer(
            ClassBytesLoader classBytesLoader,
            List<NameAndAccess> fields,
            List<NameAndAccess> methods,
            String sourceClass) {
        this.classBytesLoader = classBytesLoader;
        // `Collectors.toMap` throws `IllegalStateException` on a duplicate name, so repeated field
        // or method names fail at construction. Empty lists give empty maps.
        this.fields = fields.stream().collect(Collectors.toMap(NameAndAccess::getName, Function.identity()));
        this.methods = methods.stream().collect(Collectors.toMap(NameAndAccess::getName, Function.identity()));
        this.sourceClass = sourceClass;
    }

    public ItemAddingTransformer(
            ClassBytesLoader classBytesLoader,
            List<NameAndAccess> fields,
            List<NameAndAccess> methods) {
        this(classBytesLoader, fields, methods, null);
    }

    @Override
    public AgentBuilder.Transformation transform(
            String className,
            AgentBuilder.Transformation transformation)
            throws Exception {
        // A null source means fields and methods are taken from the class being transformed. The
        // new visitor takes `transformation.visitor` as its delegate.
        String sourceClassName = this.sourceClass != null ? this.sourceClass : className;
        return transformation.withVisitor(new ItemAddingClassVisitor(
                transformation.visitor,
                this.fields,
                this.methods,
                getClassReader(this.classBytesLoader, sourceClassName),
                sourceClassName));
    }
}

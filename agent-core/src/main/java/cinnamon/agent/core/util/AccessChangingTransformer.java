/*
 * Changes the access of a class and of chosen fields and methods by adding an
 * AccessChangingClassVisitor to each transformation it is given. The constructor indexes the field
 * and method entries by name once. Each transform call then gives a new visitor those same maps
 * and one class-level entry, wrapped around the transformation's current visitor.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.AccessChangingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AccessChangingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final NameAndAccess classAccess;
    private final Map<String, NameAndAccess> fields;
    private final Map<String, NameAndAccess> methods;

    public AccessChangingTransformer(
            ClassBytesLoader classBytesLoader,
            NameAndAccess classAccess,
            List<NameAndAccess> fields,
            List<NameAndAccess> methods) {
        this.classBytesLoader = classBytesLoader;
        this.classAccess = classAccess;
        // Keyed by name: a duplicate field or method name throws IllegalStateException here, and
        // overloads of one name cannot both be listed.
        this.fields = fields.stream().collect(Collectors.toMap(NameAndAccess::getName, Function.identity()));
        this.methods = methods.stream().collect(Collectors.toMap(NameAndAccess::getName, Function.identity()));
    }

    public AccessChangingTransformer(
            ClassBytesLoader classBytesLoader,
            List<NameAndAccess> fields,
            List<NameAndAccess> methods) {
        // A null class entry makes transform build one from each transformed class's name instead
        // of using a fixed entry.
        this(classBytesLoader, null, fields, methods);
    }

    public AccessChangingTransformer(
            ClassBytesLoader classBytesLoader,
            NameAndAccess classAccess) {
        // Empty lists give empty maps, so no field or method entries reach the visitor.
        this(classBytesLoader, classAccess, Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public AgentBuilder.Transformation transform(
            String sourceClass,
            AgentBuilder.Transformation transformation)
            throws Exception {
        // With no explicit class access, a NameAndAccess built from only the transformed class
        // name is passed on.
        NameAndAccess effectiveClassAccess = this.classAccess != null ? this.classAccess : new NameAndAccess(sourceClass);
        // The existing visitor is passed in as the delegate, so this visitor is layered over what
        // the transformation already had.
        return transformation.withVisitor(new AccessChangingClassVisitor(
                transformation.visitor,
                effectiveClassAccess,
                fields,
                methods));
    }
}

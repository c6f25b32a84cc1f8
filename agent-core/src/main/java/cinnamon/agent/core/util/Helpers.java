/*
 * Static factories that build bytecode transformers from short string specs. JVM descriptors are
 * made by string concatenation, and name/type pairs are turned into `NameAndAccess` lists. These
 * lists feed `ItemAddingTransformer`, `ClassAddingTransformer`, `CodeInsertingTransformer`,
 * `MethodWrappingTransformer`, `AbstractMethodAddingTransformer`, `AccessChangingTransformer` and
 * `CallChangingTransformer`. Composite helpers join two transformers with `andThen` in a fixed
 * order: fields and methods before constructor code, renaming before re-adding, and inserted loads
 * before the redirected call. The only shared state is the public static descriptor strings.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.scala.AnyVal;
import cinnamon.agent.core.scala.Trait;
import cinnamon.shaded.asm.Opcodes;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Helpers {
    public static String BOOLEAN_TYPE = "Z";
    public static String INT_TYPE = "I";
    public static String LONG_TYPE = "J";
    public static String VOID_TYPE = "V";

    public static String OBJECT_CLASS = "java/lang/Object";
    /**
     * Static initializers run in textual order, so `OBJECT_CLASS` must stay above this line.
     * Otherwise `objectType` would read null and yield `"Lnull;"`.
     */
    public static String OBJECT_TYPE = objectType(OBJECT_CLASS);

    public static String STRING_CLASS = "java/lang/String";
    public static String STRING_TYPE = objectType(STRING_CLASS);

    /**
     * Turns an internal class name into a field descriptor, e.g. `"java/lang/String"` becomes
     * `"Ljava/lang/String;"`.
     */
    public static String objectType(String type) {
        return "L" + type + ";";
    }

    /**
     * Concatenates one descriptor per name, e.g. `("java/lang/String", "java/lang/Object")` gives
     * `"Ljava/lang/String;Ljava/lang/Object;"`. No names gives the empty string, which suits a
     * no-argument method.
     */
    public static String objectTypes(String... types) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            result.append(objectType(types[i]));
        }
        return result.toString();
    }

    /**
     * The `ClassAddingTransformer` factories differ only in how names are split between the two
     * lists. Here the first list is empty and every name goes into the second.
     */
    public static ClassAddingTransformer forceClasses(
            ClassBytesLoader classBytesLoader,
            String... classNames) {
        return new ClassAddingTransformer(
                classBytesLoader,
                Collections.emptyList(),
                Arrays.asList(classNames));
    }

    /**
     * `className` alone fills the first list, and the varargs fill the second.
     */
    public static ClassAddingTransformer addClass(
            ClassBytesLoader classBytesLoader,
            String className,
            String... classNames) {
        return new ClassAddingTransformer(
                classBytesLoader,
                Arrays.asList(className),
                Arrays.asList(classNames));
    }

    /**
     * Every name goes into the first list, and the second is empty.
     */
    public static ClassAddingTransformer addClasses(
            ClassBytesLoader classBytesLoader,
            String... classNames) {
        return new ClassAddingTransformer(
                classBytesLoader,
                Arrays.asList(classNames),
                Collections.emptyList());
    }

    public static ClassAddingTransformer addClasses(
            ClassBytesLoader classBytesLoader,
            List<String> sourceClasses) {
        return new ClassAddingTransformer(
                classBytesLoader,
                sourceClasses,
                Collections.emptyList());
    }

    public static ClassAddingTransformer addClasses(
            ClassBytesLoader classBytesLoader,
            List<String> sourceClasses,
            String... classNames) {
        return new ClassAddingTransformer(
                classBytesLoader,
                sourceClasses,
                Arrays.asList(classNames));
    }

    /**
     * Adds a field with default (package) access plus a getter and a `_$eq` setter for each
     * name/type pair in `vars`.
     */
    public static AgentBuilder.Transformer addScalaVars(
            ClassBytesLoader classBytesLoader,
            String className,
            String... vars) {
        return addScalaVarFieldsAndMethods(
                classBytesLoader,
                className,
                true,
                Access.DEFAULT,
                vars);
    }

    /**
     * Adds only getters, one per pair, and no fields or setters. The methods come from
     * `className`, or from the transformed class when it is null.
     */
    public static AgentBuilder.Transformer addScalaAccessors(
            ClassBytesLoader classBytesLoader,
            String className,
            String... vars) {
        return addMethods(
                classBytesLoader,
                className,
                scalaAccessors(vars));
    }

    /**
     * Same getters and setters as `addScalaVars`, but `addFields` is false, so no fields are
     * declared.
     */
    public static AgentBuilder.Transformer addScalaAccessorsAndMutators(
            ClassBytesLoader classBytesLoader,
            String className,
            String... vars) {
        return addScalaVarFieldsAndMethods(
                classBytesLoader,
                className,
                false,
                Access.DEFAULT,
                vars);
    }

    /**
     * The initialization code is placed in the no-argument constructor, `"<init>()V"`.
     */
    public static AgentBuilder.Transformer addScalaFinalVarsNoArgsInit(
            ClassBytesLoader classBytesLoader,
            String className,
            String initCode,
            String... vars) {
        return addScalaFinalVars(
                classBytesLoader,
                className,
                "",
                initCode,
                vars);
    }

    /**
     * Fields are declared private final before the constructor code runs. `initArgs` picks the
     * constructor, e.g. `initArgs` `"I"` targets `"<init>(I)V"`.
     */
    public static AgentBuilder.Transformer addScalaFinalVars(
            ClassBytesLoader classBytesLoader,
            String className,
            String initArgs,
            String initCode,
            String... vars) {
        return addScalaVarFieldsAndMethods(
                classBytesLoader,
                className,
                true,
                Access.PRIVATE_FINAL,
                vars)
                .andThen(insertInitialization(
                        classBytesLoader,
                        className,
                        initArgs,
                        initCode));

    }

    /**
     * `vars` holds name/type pairs, e.g. `{"count", "I"}`. When `addFields` is false the field
     * list is empty and only the accessor/mutator pair is added.
     */
    public static ItemAddingTransformer addScalaVarFieldsAndMethods(
            ClassBytesLoader classBytesLoader,
            String className,
            boolean addFields,
            int access,
            String... vars) {
        return new ItemAddingTransformer(
                classBytesLoader,
                addFields ?
                        fields(access, vars) :
                        Collections.emptyList(),
                scalaAccessorsAndMutators(vars),
                className);
    }

    /**
     * Modifier bit masks, whose values coincide with class-file access flags for these modifiers,
     * used as the access of added fields.
     */
    public static class Access {
        /**
         * Zero sets no modifier bits, giving package-private access.
         */
        public static final int DEFAULT = 0;
        public static final int PUBLIC = Modifier.PUBLIC;
        public static final int PRIVATE = Modifier.PRIVATE;
        public static final int PROTECTED = Modifier.PROTECTED;
        public static final int STATIC = Modifier.STATIC;
        public static final int FINAL = Modifier.FINAL;
        public static final int VOLATILE = Modifier.VOLATILE;
        /**
         * Combined masks OR the bits, e.g. `PRIVATE_FINAL` is 2 | 16 = 18.
         */
        public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;
        public static final int PRIVATE_FINAL = Modifier.PRIVATE | Modifier.FINAL;
        public static final int PRIVATE_STATIC_FINAL = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
        public static final int PRIVATE_VOLATILE = Modifier.PRIVATE | Modifier.VOLATILE;
    }

    public static ItemAddingTransformer addFields(
            ClassBytesLoader classBytesLoader,
            String className,
            int access,
            String... names) {
        return new ItemAddingTransformer(
                classBytesLoader,
                fields(access, names),
                Collections.emptyList(),
                className);
    }

    /**
     * Uses `Access.DEFAULT`, so the fields get no modifiers.
     */
    public static List<NameAndAccess> fields(String... names) {
        return fields(Access.DEFAULT, names);
    }

    // names holds name/type pairs; only the names are used
    public static List<NameAndAccess> fields(int access, String... names) {
        int length = names.length;
        // Integer division drops a trailing unpaired entry. For example, `{"a", "I", "b", "J",
        // "c"}` gives two fields, `a` and `b`.
        NameAndAccess[] fields = new NameAndAccess[length / 2];
        for (int i = 0; i < length / 2; i++) {
            fields[i] = new NameAndAccess(names[i * 2], access);
        }

        return Arrays.asList(fields);
    }

    /**
     * Builds one getter per pair. For example, `{"count", "I"}` gives `"count()I"`.
     */
    public static List<NameAndAccess> scalaAccessors(String... vars) {
        int length = vars.length;
        String[] methods = new String[length / 2];
        // `vars` must hold an even count; with an odd count, `vars[i + 1]` runs past the end and
        // throws `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < length; i += 2) {
            String name = vars[i];
            String type = vars[i + 1];
            methods[i / 2] = method(
                    name,
                    "",
                    type);
        }

        return NameAndAccess.convert(methods);
    }

    public static List<NameAndAccess> scalaAccessorsAndMutators(String... vars) {
        int length = vars.length;
        // Each pair yields exactly two methods, so the array is the same length as `vars`. Slot
        // `i` holds the getter and slot `i + 1` holds the setter.
        String[] accessorsAndMutators = new String[length];
        for (int i = 0; i < length; i += 2) {
            String name = vars[i];
            String type = vars[i + 1];
            accessorsAndMutators[i] = method(
                    name,
                    "",
                    type);
            // `_$eq` is the JVM encoding of Scala's `=` in a setter name. For example, `{"count",
            // "I"}` gives `"count()I"` and `"count_$eq(I)V"`.
            accessorsAndMutators[i + 1] = method(
                    name + "_$eq",
                    type,
                    VOID_TYPE);
        }

        return NameAndAccess.convert(accessorsAndMutators);
    }

    /**
     * Delegates with empty constructor arguments, so the target is `"<init>()V"`.
     */
    public static CodeInsertingTransformer insertInitialization(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String code) {
        return insertInitialization(
                classBytesLoader,
                insertInto,
                "",
                code);
    }

    public static CodeInsertingTransformer insertInitialization(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String initArgs,
            String code) {
        // Pairs the constructor descriptor from `initMethod` with a `BeforeReturnInsertionPoint`.
        return new CodeInsertingTransformer(
                classBytesLoader,
                initMethod(initArgs),
                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                insertInto,
                code);
    }

    /**
     * For example, `initArgs` `"Ljava/lang/String;"` gives `"<init>(Ljava/lang/String;)V"`.
     */
    public static String initMethod(String initArgs) {
        return method("<init>", initArgs, Helpers.VOID_TYPE);
    }

    public static CodeInsertingTransformer insertStaticInitialization(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String code) {
        // `"<clinit>()V"` is the JVM name and descriptor of a class's static initializer.
        return new CodeInsertingTransformer(
                classBytesLoader,
                "<clinit>()V",
                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                insertInto,
                code);
    }

    /**
     * Passes a null `castType`, so no `CHECKCAST` is emitted.
     */
    public static CodeInsertingTransformer insertChainCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String method,
            String after,
            String afterDescriptor,
            int[] indices,
            String name,
            String descriptor) {
        return insertChainCall(
                classBytesLoader,
                insertInto,
                method,
                after,
                afterDescriptor,
                null,
                indices,
                name,
                descriptor);
    }

    public static CodeInsertingTransformer insertChainCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String method,
            String after,
            String afterDescriptor,
            String castType,
            int[] indices,
            String name,
            String descriptor) {
        // split "name(args)ret" into the method name and its signature
        int parenIndex = descriptor.indexOf('(');
        // For example, `"chain(I)V"` splits into `"chain"` and `"(I)V"`. A descriptor with no `(`
        // makes `indexOf` return -1, and `substring` then throws
        // `StringIndexOutOfBoundsException`.
        String descriptorName = descriptor.substring(0, parenIndex);
        String descriptorSignature = descriptor.substring(parenIndex);

        return new CodeInsertingTransformer(
                classBytesLoader,
                method,
                new CodeInsertingTransformer.AfterCallAddingInsertionPoint(
                        after,
                        afterDescriptor,
                        visitor -> {
                            // `CHECKCAST` acts on the current top of the stack, so it has to come
                            // before the loads below push anything above it.
                            if (castType != null) {
                                visitor.visitTypeInsn(Opcodes.CHECKCAST, castType);
                            }
                            // Every index is loaded with `ALOAD`, so each listed local slot must
                            // hold a reference.
                            for (int i = 0; i < indices.length; i++) {
                                visitor.visitVarInsn(Opcodes.ALOAD, indices[i]);
                            }
                            // `name` is used as the owner class and `descriptorName` as the method
                            // name. `INVOKEVIRTUAL` pops a receiver plus one operand per argument
                            // in `descriptorSignature`.
                            visitor.visitMethodInsn(
                                    Opcodes.INVOKEVIRTUAL,
                                    name,
                                    descriptorName,
                                    descriptorSignature,
                                    false);
                        }),
                insertInto,
                method);
    }

    /**
     * Concatenates a method descriptor, e.g. `("<init>", "", "V")` gives `"<init>()V"`.
     */
    public static String method(
            String name,
            String argType,
            String returnType) {
        return name + "(" + argType + ")" + returnType;
    }

    public static ItemAddingTransformer addMethod(
            ClassBytesLoader classBytesLoader,
            String className,
            String method) {
        return new ItemAddingTransformer(
                classBytesLoader,
                Collections.emptyList(),
                NameAndAccess.convert(method),
                className);
    }

    /**
     * A null class name makes `ItemAddingTransformer` take the method from the class being
     * transformed.
     */
    public static ItemAddingTransformer addMethod(
            ClassBytesLoader classBytesLoader,
            String method) {
        return addMethod(classBytesLoader, null, method);
    }

    /**
     * Each string is converted with `NameAndAccess.convert`, and no class name is given, so the
     * methods come from the transformed class.
     */
    public static ItemAddingTransformer addMethods(
            ClassBytesLoader classBytesLoader,
            String... methods) {
        return addMethods(classBytesLoader, null, NameAndAccess.convert(methods));
    }

    public static ItemAddingTransformer addMethods(
            ClassBytesLoader classBytesLoader,
            String className,
            List<NameAndAccess> methods) {
        return new ItemAddingTransformer(
                classBytesLoader,
                Collections.emptyList(),
                methods,
                className);
    }

    public static AbstractMethodAddingTransformer addAbstractMethods(
            ClassBytesLoader classBytesLoader,
            String... methods) {
        return addAbstractMethods(classBytesLoader, null, NameAndAccess.convert(methods));
    }

    public static AbstractMethodAddingTransformer addAbstractMethods(
            ClassBytesLoader classBytesLoader,
            String className,
            List<NameAndAccess> methods) {
        return new AbstractMethodAddingTransformer(
                classBytesLoader,
                methods);
    }

    /**
     * The same anchor value is passed as `before` to the first step and as `after` to the second.
     * `beforeCode` is inserted first, then `afterCode`.
     */
    public static AgentBuilder.Transformer insertBeforeAndAfterCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String before,
            String method,
            String descriptor,
            String beforeCode,
            String afterCode) {
        return insertBeforeCall(
                classBytesLoader,
                insertInto,
                before,
                method,
                descriptor,
                beforeCode)
                .andThen(insertAfterCall(
                        classBytesLoader,
                        insertInto,
                        before,
                        method,
                        descriptor,
                        afterCode));
    }

    public static CodeInsertingTransformer insertBeforeCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String before,
            String method,
            String descriptor,
            String code) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                insertInto,
                new CodeInsertingTransformer.BeforeCallInsertionPoint(
                        before,
                        method),
                descriptor,
                code);
    }

    /**
     * Passes a null anchor to the full overload.
     */
    public static CodeInsertingTransformer insertBeforeCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String method,
            String descriptor,
            String code) {
        return insertBeforeCall(
                classBytesLoader,
                insertInto,
                null,
                method,
                descriptor,
                code);
    }

    public static CodeInsertingTransformer insertAfterCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String after,
            String method,
            String descriptor,
            String code) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                insertInto,
                new CodeInsertingTransformer.AfterCallInsertionPoint(
                        after,
                        method),
                descriptor,
                code);
    }

    /**
     * Passes a null anchor to the full overload.
     */
    public static CodeInsertingTransformer insertAfterCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String method,
            String descriptor,
            String code) {
        return insertAfterCall(
                classBytesLoader,
                insertInto,
                null,
                method,
                descriptor,
                code);
    }

    /**
     * Uses a `MethodReplacingInsertionPoint` on `onMethod`, with `className` and `replaceWith`
     * passed along.
     */
    public static CodeInsertingTransformer replaceMethod(
            ClassBytesLoader classBytesLoader,
            String onMethod,
            String className,
            String replaceWith) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                onMethod,
                new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                className,
                replaceWith);
    }

    public static CodeInsertingTransformer replaceMethod(
            ClassBytesLoader classBytesLoader,
            String onMethod) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                onMethod,
                new CodeInsertingTransformer.MethodReplacingInsertionPoint());
    }

    /**
     * Reassigns `result` on each step so whatever `wrap` returns is kept. With no method names,
     * the unwrapped transformer is returned.
     */
    public static MethodWrappingTransformer wrapMethods(
            ClassBytesLoader classBytesLoader,
            String className,
            String... methods) {
        MethodWrappingTransformer result = new MethodWrappingTransformer(
                classBytesLoader,
                className);
        for (int i = 0; i < methods.length; i++) {
            result = result.wrap(methods[i]);
        }

        return result;
    }

    /**
     * Passes a null class name and a single method.
     */
    public static MethodWrappingTransformer wrapMethod(
            ClassBytesLoader classBytesLoader,
            String method) {
        return wrapMethods(classBytesLoader, null, method);
    }

    /**
     * Resolves both names through the trait with the same argument and return types, and targets
     * the trait's implementation class.
     */
    public static MethodWrappingTransformer wrapTraitMethod(
            ClassBytesLoader classBytesLoader,
            Trait trait,
            String wrappingMethod,
            String wrappedMethod,
            String argType,
            String returnType) {
        return new MethodWrappingTransformer(
                classBytesLoader,
                trait.getImplementationName(),
                true)
                .wrap(
                        trait.getMethod(
                                wrappingMethod,
                                argType,
                                returnType),
                        trait.getMethod(
                                wrappedMethod,
                                argType,
                                returnType));
    }

    public static MethodWrappingTransformer wrapAnyValMethod(
            ClassBytesLoader classBytesLoader,
            AnyVal anyVal,
            String wrappingMethod,
            String argType,
            String returnType) {
        // Passes `wrappingMethod` twice, so the single-name branch below is always taken.
        return wrapAnyValMethod(
                classBytesLoader,
                anyVal,
                wrappingMethod,
                wrappingMethod,
                argType,
                returnType);
    }

    public static MethodWrappingTransformer wrapAnyValMethod(
            ClassBytesLoader classBytesLoader,
            AnyVal anyVal,
            String wrappingMethod,
            String wrappedMethod,
            String argType,
            String returnType) {
        // Resolved once up front because both branches below need it.
        String wrappingMethodExtractedImplName = anyVal.getMethod(
                wrappingMethod,
                argType,
                returnType);
        MethodWrappingTransformer result = new MethodWrappingTransformer(
                classBytesLoader,
                anyVal.getImplementationName());
        // The comparison uses the raw names before resolution. Equal names take the
        // single-argument `wrap`, and different names resolve `wrappedMethod` with the same types.
        if (wrappedMethod.equals(wrappingMethod)) {
            result = result.wrap(wrappingMethodExtractedImplName);
        } else {
            result = result.wrap(
                    wrappingMethodExtractedImplName,
                    anyVal.getMethod(
                            wrappedMethod,
                            argType,
                            returnType));
        }

        return result;
    }

    /**
     * Unlike `wrapTraitMethod`, the wrapping name is resolved with `getPrivateMethod`, while the
     * wrapped name still uses `getMethod`.
     */
    public static MethodWrappingTransformer wrapTraitPrivateMethod(
            ClassBytesLoader classBytesLoader,
            Trait trait, String wrappingMethod,
            String wrappedMethod,
            String argType,
            String returnType) {
        return new MethodWrappingTransformer(
                classBytesLoader,
                trait.getImplementationName(),
                true)
                .wrap(
                        trait.getPrivateMethod(
                                wrappingMethod,
                                argType,
                                returnType),
                        trait.getMethod(
                                wrappedMethod,
                                argType,
                                returnType));
    }

    /**
     * Upper-cases only the first character, e.g. `"run"` becomes `"originalRun"`. An empty name
     * throws `StringIndexOutOfBoundsException` from `substring(0, 1)`.
     */
    public final static NameAndAccess.NameTransformer PREPEND_ORIGINAL = (String method) ->
            "original" + method.substring(0, 1).toUpperCase() + method.substring(1);

    /**
     * For example, `"run"` becomes `"runOriginal"`.
     */
    public final static NameAndAccess.NameTransformer APPEND_ORIGINAL = (String method) -> method + "Original";

    /**
     * Defaults to no class name and the `"original"` prefix.
     */
    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(
            ClassBytesLoader classBytesLoader,
            String... methods) {
        return replaceMethodAndKeepOriginal(
                classBytesLoader,
                null,
                PREPEND_ORIGINAL,
                methods);
    }

    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(
            ClassBytesLoader classBytesLoader,
            String className,
            NameAndAccess.NameTransformer nameTransformer,
            String... methods) {
        // The first step gets each name run through `nameTransformer`, e.g. `"run"` to
        // `"originalRun"`. The second step adds methods under the untouched names, taken from
        // `className` or, when null, from the transformed class.
        return new AccessChangingTransformer(
                classBytesLoader,
                Collections.emptyList(),
                NameAndAccess.convert(nameTransformer, methods))
                .andThen(new ItemAddingTransformer(
                        classBytesLoader,
                        Collections.emptyList(),
                        NameAndAccess.convert(methods),
                        className));
    }

    /**
     * Only the first character changes, so a descriptor keeps its signature, e.g. `"receive(I)V"`
     * becomes `"afterReceive(I)V"`. An empty string throws.
     */
    public static String afterMethod(String method) {
        return "after" + method.substring(0, 1).toUpperCase() + method.substring(1);
    }

    public static CodeInsertingTransformer afterMethod(ClassBytesLoader classBytesLoader, String method) {
        return afterMethod(classBytesLoader, null, method);
    }

    public static CodeInsertingTransformer afterMethod(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String method) {
        // The code argument is the derived `after` name, targeting `method` with a
        // `BeforeReturnInsertionPoint`.
        return new CodeInsertingTransformer(
                classBytesLoader,
                method,
                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                insertInto,
                Helpers.afterMethod(method));
    }

    /**
     * Marker type with no members; `redirectCallStatically` handles only `VarInsn` and
     * `FieldInsn`.
     */
    public interface Insn {
    }

    /**
     * A local-variable load: `opcode` is the load instruction and `index` is the local slot.
     */
    public static class VarInsn implements Insn {
        public final int opcode;
        public final int index;

        public VarInsn(int opcode, int index) {
            this.opcode = opcode;
            this.index = index;
        }

        public static VarInsn aload(int index) {
            return new VarInsn(Opcodes.ALOAD, index);
        }

        public static VarInsn iload(int index) {
            return new VarInsn(Opcodes.ILOAD, index);
        }

        /**
         * A `long` or `double` fills two slots. For example, in an instance method taking `(J)V`,
         * the long is at slot 1 and the next local is at slot 3.
         */
        public static VarInsn lload(int index) {
            return new VarInsn(Opcodes.LLOAD, index);
        }

        public static VarInsn fload(int index) {
            return new VarInsn(Opcodes.FLOAD, index);
        }

        public static VarInsn dload(int index) {
            return new VarInsn(Opcodes.DLOAD, index);
        }
    }

    /**
     * A field access emitted with `visitFieldInsn`; `owner` is an internal class name and
     * `descriptor` is the field type.
     */
    public static class FieldInsn implements Insn {
        public final int opcode;
        public final String owner;
        public final String name;
        public final String descriptor;

        public FieldInsn(int opcode, String owner, String name, String descriptor) {
            this.opcode = opcode;
            this.owner = owner;
            this.name = name;
            this.descriptor = descriptor;
        }

        /**
         * `GETFIELD` pops an object reference and pushes the field value, so `aload(0)` followed
         * by this reads a field of `this`.
         */
        public static FieldInsn getfield(String owner, String name, String descriptor) {
            return new FieldInsn(Opcodes.GETFIELD, owner, name, descriptor);
        }
    }

    /**
     * Rewrites calls matching `callingMethod` and `callingDescriptor` inside `onMethod` to
     * `value`, with no code inserted first.
     */
    public static AgentBuilder.Transformer redirectCall(
            String onMethod,
            String callingMethod,
            String callingDescriptor,
            String value) {
        return new CallChangingTransformer(
                onMethod,
                callingMethod,
                callingDescriptor,
                value);
    }

    public static AgentBuilder.Transformer redirectCall(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String onMethod,
            String callingMethod,
            String callingDescriptor,
            VarInsn[] insns,
            String value) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                onMethod,
                new CodeInsertingTransformer.BeforeCallAddingInsertionPoint(
                        callingMethod,
                        callingDescriptor,
                        (visitor) -> {
                            // Emits the loads in array order, so the last entry ends up on top of
                            // the stack.
                            for (int i = 0; i < insns.length; i++) {
                                visitor.visitVarInsn(insns[i].opcode, insns[i].index);
                            }
                        }),
                insertInto,
                onMethod)
                .andThen(redirectCall(
                        onMethod,
                        callingMethod,
                        callingDescriptor,
                        value));
    }

    public static AgentBuilder.Transformer redirectCallStatically(
            String onMethod,
            String callingMethod,
            String callingDescriptor,
            String value,
            String valueDescriptor) {
        // Redirects to a static call: `value` is given with its own `valueDescriptor`, and the
        // opcode is `INVOKESTATIC`.
        return new CallChangingTransformer(
                onMethod,
                callingMethod,
                callingDescriptor,
                Opcodes.INVOKESTATIC,
                value,
                valueDescriptor,
                false);
    }

    public static AgentBuilder.Transformer redirectCallStatically(
            ClassBytesLoader classBytesLoader,
            String insertInto,
            String onMethod,
            String callingMethod,
            String callingDescriptor,
            Insn[] insns,
            String value,
            String valueDescriptor) {
        return new CodeInsertingTransformer(
                classBytesLoader,
                onMethod,
                new CodeInsertingTransformer.BeforeCallAddingInsertionPoint(
                        callingMethod,
                        callingDescriptor,
                        (visitor) -> {
                            // The visitor runs during transformation, so an unsupported `Insn`
                            // only fails then, not when this method is called.
                            for (Insn insn : insns) {
                                if (insn instanceof VarInsn) {
                                    VarInsn varInsn = (VarInsn) insn;
                                    visitor.visitVarInsn(varInsn.opcode, varInsn.index);
                                } else if (insn instanceof FieldInsn) {
                                    FieldInsn fieldInsn = (FieldInsn) insn;
                                    visitor.visitFieldInsn(fieldInsn.opcode, fieldInsn.owner, fieldInsn.name, fieldInsn.descriptor);
                                } else {
                                    // Any `Insn` implementation other than the two above is
                                    // rejected here.
                                    throw new IllegalArgumentException("Unknown instruction type: " + insn);
                                }
                            }
                        }),
                insertInto,
                onMethod)
                .andThen(redirectCallStatically(
                        onMethod,
                        callingMethod,
                        callingDescriptor,
                        value,
                        valueDescriptor));
    }
}

/*
 * Inserts code from a template class into one method of the class being transformed, or, with a
 * given instruction emitter, emits that emitter's instructions instead. transform first reads only
 * the template's method headers to find the code method, then chains a CodeInsertingClassVisitor
 * into the transformation's visitor chain. For each matching target method, that visitor hands the
 * method's visitor to the InsertionPoint, which calls back at every spot it recognises; the
 * callback emits either the custom instructions or a call to the copied template method, then
 * marks the work done. The replacing kind instead streams the template method's body, remapped to
 * the target class, into the target method.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.ItemAddingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.commons.MethodRemapper;
import cinnamon.shaded.asm.commons.SimpleRemapper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Inserts code into one method (name plus descriptor) of the class being transformed. The code is a
 * method of the template class (its name, or name plus descriptor), copied into the class and
 * called at each insertion point with `this` and the target method's leading arguments that match
 * its parameters. The "adding" insertion points emit their own instructions instead, and the
 * replacing one makes the template method's body the target method's.
 */
public class CodeInsertingTransformer extends AgentBuilder.Transformer {
    /**
     * Supplies the template bytes through getClassReader when there is a template to read.
     */
    private final ClassBytesLoader classBytesLoader;
    /**
     * Target method as name plus descriptor, for example "run()V"; it is compared against name +
     * descriptor of each visited method.
     */
    private final String method;
    private final InsertionPoint insertionPoint;
    private final String sourceClass;
    /**
     * Template method, given as a bare name (first method of that name wins) or as name plus
     * descriptor.
     */
    private final String code;

    public CodeInsertingTransformer(ClassBytesLoader classBytesLoader, String method, InsertionPoint insertionPoint,
                                    String sourceClass, String code) {
        this.classBytesLoader = classBytesLoader;
        this.method = method;
        this.insertionPoint = insertionPoint;
        this.sourceClass = sourceClass;
        this.code = code;
    }

    /**
     * Replaces the method's body with that of the template's method of the same name.
     */
    public CodeInsertingTransformer(ClassBytesLoader classBytesLoader, String method,
                                    MethodReplacingInsertionPoint insertionPoint) {
        // With no source class, the template is looked up under the transformed class's own name.
        this(classBytesLoader, method, insertionPoint, null, method);
    }

    @Override
    public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
        // Emitting kinds need no template, so none is read and the visitor gets null for template,
        // source and code method.
        if (insertionPoint.emitter != null) {
            return transformation.withVisitor(new CodeInsertingClassVisitor(transformation.visitor, null, null, null, 0));
        }
        String source = sourceClass != null ? sourceClass : typeName;
        ClassReader template = getClassReader(classBytesLoader, source);
        String[] found = new String[2];
        int[] access = new int[1];
        // SKIP_CODE is enough here because only names, descriptors and access flags are needed;
        // found and access are arrays so the anonymous visitor can write to them.
        template.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int acc, String name, String descriptor, String signature, String[] exceptions) {
                // The found[0] == null test keeps the first match, so a bare name with overloads
                // picks whichever overload the class file lists first.
                if (found[0] == null && (code.equals(name) || code.equals(name + descriptor))) {
                    found[0] = name;
                    found[1] = descriptor;
                    access[0] = acc;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
        if (found[0] == null) {
            throw new IllegalStateException("Template method " + code + " not found in " + source);
        }
        BaseClassVisitor parent = transformation.visitor;
        // Only the calling kinds get the ItemAddingClassVisitor, because they call the template
        // method and so need it copied into the class; the replacing kind copies the body directly
        // into the target method.
        if (!(insertionPoint instanceof MethodReplacingInsertionPoint)) {
            Map<String, NameAndAccess> methods = new HashMap<>();
            methods.put(found[0] + found[1], new NameAndAccess(found[0] + found[1]));
            parent = new ItemAddingClassVisitor(parent, new HashMap<>(), methods, template, source);
        }
        return transformation.withVisitor(new CodeInsertingClassVisitor(parent, template, source, found, access[0]));
    }

    private final class CodeInsertingClassVisitor extends BaseClassVisitor {
        private final ClassReader template;
        private final String source;
        private final String codeName;
        private final String codeDescriptor;
        private final int codeAccess;
        private boolean isInterface = false;

        CodeInsertingClassVisitor(BaseClassVisitor parent, ClassReader template, String source, String[] codeMethod, int codeAccess) {
            super(parent);
            this.template = template;
            this.source = source;
            this.codeName = codeMethod == null ? null : codeMethod[0];
            this.codeDescriptor = codeMethod == null ? null : codeMethod[1];
            this.codeAccess = codeAccess;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // visit runs before any visitMethod in ASM's order, so this flag is set by the time
            // callCode picks the call opcode.
            isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            // A null visitor means a visitor further down the chain dropped the method, so there
            // is nothing to insert into.
            if (mv == null || !method.equals(name + descriptor)) {
                return mv;
            }
            if (insertionPoint instanceof MethodReplacingInsertionPoint) {
                // Returning null after copying drops the target's original instructions, so only
                // the template body reaches the writer.
                copyBody(mv);
                return null;
            }
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            Consumer<MethodVisitor> emitter = insertionPoint.emitter != null
                    ? insertionPoint.emitter
                    : visitor -> callCode(visitor, isStatic, descriptor);
            // workIsDone runs after every emission, so reaching at least one insertion point is
            // enough to count as success.
            return insertionPoint.visitor(mv, visitor -> {
                emitter.accept(visitor);
                workIsDone();
            });
        }

        private void copyBody(MethodVisitor mv) {
            // References to the template class inside the copied body are renamed to the target
            // class, so self-calls and field accesses resolve there.
            SimpleRemapper remapper = new SimpleRemapper(source, targetClass);
            // Flags are 0 here, unlike in transform, because the code itself must be read to be
            // copied.
            template.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (name.equals(codeName) && descriptor.equals(codeDescriptor)) {
                        workIsDone();
                        return new MethodRemapper(mv, remapper);
                    }
                    return null;
                }
            }, 0);
        }

        private void callCode(MethodVisitor mv, boolean targetIsStatic, String targetDescriptor) {
            // Pushes the receiver (for an instance code method), then the target's leading
            // arguments, then calls the code method and discards its result, so the stack is left
            // as it was.
            boolean codeIsStatic = (codeAccess & Opcodes.ACC_STATIC) != 0;
            if (!codeIsStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            Type[] targetArguments = Type.getArgumentTypes(targetDescriptor);
            int count = Type.getArgumentTypes(codeDescriptor).length;
            // Slot 0 holds `this` in an instance target. Example: an instance target
            // "(JLjava/lang/String;)V" with code "(J)V" gives ALOAD 0, LLOAD 1 (slot then moves by
            // 2 to 3), one call, and no pop for void.
            int slot = targetIsStatic ? 0 : 1;
            for (int i = 0; i < count && i < targetArguments.length; i++) {
                // getOpcode maps ILOAD to the load that matches the argument's type (LLOAD, ALOAD
                // and so on); the argument types must line up with the code method's leading
                // parameters.
                mv.visitVarInsn(targetArguments[i].getOpcode(Opcodes.ILOAD), slot);
                slot += targetArguments[i].getSize();
            }
            // Private instance methods are called with INVOKESPECIAL; other instance methods use
            // INVOKEINTERFACE on an interface and INVOKEVIRTUAL on a class.
            int opcode = codeIsStatic ? Opcodes.INVOKESTATIC
                    : (codeAccess & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL
                    : isInterface ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
            mv.visitMethodInsn(opcode, targetClass, codeName, codeDescriptor, isInterface);
            int returnSize = Type.getReturnType(codeDescriptor).getSize();
            // Example: a code method returning long has size 2, so POP2; an int or reference
            // result has size 1, so POP.
            if (returnSize > 0) {
                mv.visitInsn(returnSize == 2 ? Opcodes.POP2 : Opcodes.POP);
            }
        }

        @Override
        protected String unfinishedWorkMessage() {
            // Emitting kinds are described by their toString, since they have no code name.
            String inserted = insertionPoint.emitter != null ? "instructions " + insertionPoint : "`" + code + "`";
            return "Unable to insert " + inserted + " into `" + method + "` of `" + getWorkingClass() + "`";
        }
    }

    /**
     * Where in the target method the code goes. The adding kinds carry the instructions to emit.
     */
    public abstract static class InsertionPoint {
        /**
         * Null for every kind except the adding ones; transform and visitMethod take the emitting
         * path when it is non-null.
         */
        final Consumer<MethodVisitor> emitter;

        InsertionPoint(Consumer<MethodVisitor> emitter) {
            this.emitter = emitter;
        }

        /**
         * Wraps the target method's visitor so that `insert` is called at each insertion point.
         */
        abstract MethodVisitor visitor(MethodVisitor mv, Consumer<MethodVisitor> insert);
    }

    private static boolean matches(String expectedOwner, String expectedMethod, String owner, String name, String descriptor) {
        return (expectedOwner == null || expectedOwner.equals(owner)) && expectedMethod.equals(name + descriptor);
    }

    /** Before each return instruction. */
    public static class BeforeReturnInsertionPoint extends InsertionPoint {
        public BeforeReturnInsertionPoint() {
            super(null);
        }

        @Override
        MethodVisitor visitor(MethodVisitor mv, Consumer<MethodVisitor> insert) {
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitInsn(int opcode) {
                    // The range IRETURN to RETURN covers every typed return and void RETURN but
                    // not ATHROW, so exits through an exception get no inserted code. Inserted
                    // code runs with the return value still on the stack beneath it.
                    if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                        insert.accept(mv);
                    }
                    super.visitInsn(opcode);
                }
            };
        }
    }

    /** After each assignment of the named field of the class. */
    public static class AfterAssignmentInsertionPoint extends InsertionPoint {
        private final String field;

        public AfterAssignmentInsertionPoint(String field) {
            super(null);
            this.field = field;
        }

        @Override
        MethodVisitor visitor(MethodVisitor mv, Consumer<MethodVisitor> insert) {
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                    // The field store is forwarded first, so the inserted code sees the new value.
                    // Matching is by field name alone, for any owner and for both instance and
                    // static stores.
                    super.visitFieldInsn(opcode, owner, name, descriptor);
                    if ((opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC) && name.equals(field)) {
                        insert.accept(mv);
                    }
                }
            };
        }
    }

    /** Before or after each call of a method (name plus descriptor), of the given owner if any. */
    private abstract static class CallInsertionPoint extends InsertionPoint {
        private final String owner;
        private final String method;
        private final boolean after;

        CallInsertionPoint(String owner, String method, boolean after, Consumer<MethodVisitor> emitter) {
            super(emitter);
            this.owner = owner;
            this.method = method;
            this.after = after;
        }

        @Override
        public String toString() {
            return (after ? "after" : "before") + " the calls of `" + (owner == null ? "" : owner + ".") + method + "`";
        }

        @Override
        MethodVisitor visitor(MethodVisitor mv, Consumer<MethodVisitor> insert) {
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitMethodInsn(int opcode, String callOwner, String name, String descriptor, boolean isInterface) {
                    // A null owner matches the method in any class. Before the call, the call's
                    // arguments are already on the stack; after it, its result is.
                    boolean match = matches(owner, method, callOwner, name, descriptor);
                    if (match && !after) {
                        insert.accept(mv);
                    }
                    super.visitMethodInsn(opcode, callOwner, name, descriptor, isInterface);
                    if (match && after) {
                        insert.accept(mv);
                    }
                }
            };
        }
    }

    public static class BeforeCallInsertionPoint extends CallInsertionPoint {
        /**
         * The first argument is the owner to match, not a method.
         */
        public BeforeCallInsertionPoint(String before, String method) {
            super(before, method, false, null);
        }
    }

    public static class AfterCallInsertionPoint extends CallInsertionPoint {
        public AfterCallInsertionPoint(String after, String method) {
            super(after, method, true, null);
        }

        public AfterCallInsertionPoint(String method) {
            // Matches calls of the method on any owner.
            this(null, method);
        }
    }

    /** Emits the given instructions right before each call of the method of the class. */
    public static class BeforeCallAddingInsertionPoint extends CallInsertionPoint {
        public BeforeCallAddingInsertionPoint(String method, String descriptor, Consumer<MethodVisitor> emitter) {
            // The first argument is taken as the owner and the second as name plus descriptor.
            super(method, descriptor, false, emitter);
        }
    }

    /** Emits the given instructions right after each call of the method of the class. */
    public static class AfterCallAddingInsertionPoint extends CallInsertionPoint {
        public AfterCallAddingInsertionPoint(String after, String afterDescriptor, Consumer<MethodVisitor> emitter) {
            super(after, afterDescriptor, true, emitter);
        }
    }

    /** The target method's body becomes the template method's. */
    public static class MethodReplacingInsertionPoint extends InsertionPoint {
        public MethodReplacingInsertionPoint() {
            super(null);
        }

        @Override
        MethodVisitor visitor(MethodVisitor mv, Consumer<MethodVisitor> insert) {
            // Returns the visitor unchanged because visitMethod replaces the body itself and never
            // reaches this for the replacing kind.
            return mv;
        }
    }
}

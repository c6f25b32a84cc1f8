/*
 * Reads a version from a class's bytecode with ASM, tracking the last string constant loaded by
 * LDC in each method. A match is that constant being stored into a field with the given name, or
 * being returned by a no-argument String method with that name. The first match in visit order
 * wins; it is parsed as a Version, and the result is empty when the class or any match is missing.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.util.Optional;

/**
 * Reads a version string from a class's bytes: the constant that the class stores in the named
 * field, or that its method of that name returns.
 */
public final class VersionReader {
    private final String classResource;
    private final String name;

    public VersionReader(String classResource, String name) {
        this.classResource = classResource;
        this.name = name;
    }

    public Optional<Version> readFrom(Resources resources) {
        byte[] bytes = resources.getResourceAsBytes(classResource);
        if (bytes == null) {
            return Optional.empty();
        }
        // Holds the first match; a one-element array so the nested visitors can set it.
        String[] found = {null};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                // Only a method with this exact name and descriptor "()Ljava/lang/String;" can
                // match by returning a constant.
                boolean isGetter = method.equals(name) && descriptor.equals("()Ljava/lang/String;");
                return new MethodVisitor(Opcodes.ASM9) {
                    private String constant;

                    @Override
                    public void visitLdcInsn(Object value) {
                        // Only the most recent load is kept; a non-String constant, such as an
                        // int, clears it.
                        constant = value instanceof String ? (String) value : null;
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDescriptor) {
                        if ((opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC) && field.equals(name)
                                && constant != null && found[0] == null) {
                            found[0] = constant;
                        }
                        constant = null;
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.ARETURN && isGetter && constant != null && found[0] == null) {
                            found[0] = constant;
                        }
                        // DUP leaves the pending constant in place, so a duplicated string can
                        // still reach the store or the return; any other zero-operand instruction
                        // clears it.
                        if (opcode != Opcodes.DUP) {
                            constant = null;
                        }
                    }
                };
            }
        }, 0);
        return Optional.ofNullable(found[0]).map(Version::new);
    }
}

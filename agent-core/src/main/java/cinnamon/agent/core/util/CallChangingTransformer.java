package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

/**
 * In one method (name plus descriptor) of the class being transformed, redirects the calls of the
 * method `callingDescriptor` (name plus descriptor) of the class `callingMethod`: by default to the
 * method `value` (name plus descriptor) of the same class with the same kind of call; with an
 * opcode, to the method `valueDescriptor` of the class `value`, called with that opcode.
 */
public class CallChangingTransformer extends AgentBuilder.Transformer {
    private final String onMethod;
    private final String callingMethod;
    private final String callingDescriptor;
    private final int opcode;
    private final String value;
    private final String valueDescriptor;
    private final boolean isInterface;

    /**
     * Redirects the calls of the method (name plus descriptor) of any class.
     */
    public CallChangingTransformer(String onMethod, String callingDescriptor, String value) {
        this(onMethod, null, callingDescriptor, value);
    }

    public CallChangingTransformer(String onMethod, String callingMethod, String callingDescriptor, String value) {
        this(onMethod, callingMethod, callingDescriptor, -1, value, null, false);
    }

    public CallChangingTransformer(String onMethod, String callingMethod, String callingDescriptor, int opcode,
                                   String value, String valueDescriptor, boolean isInterface) {
        this.onMethod = onMethod;
        this.callingMethod = callingMethod;
        this.callingDescriptor = callingDescriptor;
        this.opcode = opcode;
        this.value = value;
        this.valueDescriptor = valueDescriptor;
        this.isInterface = isInterface;
    }

    @Override
    public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) {
        return transformation.withVisitor(new BaseClassVisitor(transformation.visitor) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!onMethod.equals(name + descriptor)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int opcodeAndSource, String owner, String name, String descriptor, boolean itf) {
                        if ((callingMethod == null || owner.equals(callingMethod)) && (name + descriptor).equals(callingDescriptor)) {
                            workIsDone();
                            if (opcode < 0) {
                                int paren = value.indexOf('(');
                                super.visitMethodInsn(opcodeAndSource, owner, value.substring(0, paren), value.substring(paren), itf);
                            } else {
                                int paren = valueDescriptor.indexOf('(');
                                super.visitMethodInsn(opcode, value, valueDescriptor.substring(0, paren),
                                        valueDescriptor.substring(paren), isInterface);
                            }
                        } else {
                            super.visitMethodInsn(opcodeAndSource, owner, name, descriptor, itf);
                        }
                    }
                };
            }

            @Override
            protected String unfinishedWorkMessage() {
                return "Unable to redirect calls of `" + (callingMethod == null ? "" : callingMethod + ".") + callingDescriptor + "` in `"
                        + onMethod + "` of `" + getWorkingClass() + "`";
            }
        });
    }
}

/*
 * Decides whether a module's transformations should run by reading the check class's bytes through
 * the given resources and scanning its method declarations with ASM for the check method. A
 * missing class or an existing check method both mean no; each case is logged with its reason.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.logging.Logger;

/**
 * Whether a module should instrument: its check class is in the application and does not yet have
 * the check method that the module's own transformations add.
 */
public final class InstrumentationChecker {
    private InstrumentationChecker() { }

    public static boolean shouldInstrument(String moduleName, String checkClass, String checkMethod,
                                           Resources resources, Logger log) {
        byte[] bytes = resources.getResourceAsBytes(checkClass + ".class");
        if (bytes == null) {
            log.debug(() -> moduleName + " not found (no " + checkClass + "). Not instrumenting.");
            return false;
        }
        // A one-element array, because the anonymous visitor can only capture effectively final
        // locals yet must report what it saw.
        boolean[] hasCheckMethod = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // The name and descriptor are joined before comparing, so checkMethod must include
                // the descriptor, such as "getX()Ljava/lang/String;"; a bare name never matches.
                if (checkMethod.equals(name + descriptor)) {
                    hasCheckMethod[0] = true;
                }
                // Returning null skips the method's body; together with SKIP_CODE, only
                // declarations are read.
                return null;
            }
        }, ClassReader.SKIP_CODE);
        if (hasCheckMethod[0]) {
            log.info(moduleName + " is already instrumented (" + checkClass + " has " + checkMethod + "). Not instrumenting again.");
            return false;
        }
        return true;
    }
}

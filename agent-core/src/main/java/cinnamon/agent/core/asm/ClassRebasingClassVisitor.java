package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.commons.MethodRemapper;
import cinnamon.shaded.asm.commons.SimpleRemapper;

/**
 * Passes members copied from a template class on to the parent, with every reference to the
 * template's own name changed to the target class. It only carries members: the end of the visit
 * is left to the parent's own chain.
 */
public final class ClassRebasingClassVisitor extends BaseClassVisitor {
  private final SimpleRemapper remapper;

  public ClassRebasingClassVisitor(BaseClassVisitor parent, String sourceClass) {
    super(parent);
    this.remapper = new SimpleRemapper(sourceClass, parent.targetClass);
  }

  @Override
  public FieldVisitor visitField(
      int access, String name, String descriptor, String signature, Object value) {
    return super.visitField(
        access, name, remapper.mapDesc(descriptor), remapper.mapSignature(signature, true), value);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    MethodVisitor mv =
        super.visitMethod(
            access,
            name,
            remapper.mapMethodDesc(descriptor),
            remapper.mapSignature(signature, false),
            exceptions == null ? null : remapper.mapTypes(exceptions));
    return mv == null ? null : new MethodRemapper(mv, remapper);
  }

  @Override
  public void visitEnd() {
  }

  @Override
  protected String unfinishedWorkMessage() {
    return null;
  }
}

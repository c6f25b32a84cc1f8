/*
 * Copies requested fields and methods from a separate class reader into the visited class. Fields
 * are injected just before the visited class's first method reaches the delegate, or at visitEnd
 * if the class has no methods. Methods are injected only at visitEnd. Each injection replays the
 * whole item source through FieldAddingClassVisitor or MethodAddingClassVisitor, aimed at the
 * parent or at a ClassRebasingClassVisitor when forceClassName differs from the parent's
 * targetClass.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.logging.Logger;

import java.util.Map;

public final class ItemAddingClassVisitor extends BaseClassVisitor implements Opcodes {
  private static final Logger LOG =
      CoreAgent.getLog(ItemAddingClassVisitor.class.getSimpleName());

  private final Map<String, NameAndAccess> fields;
  private final Map<String, NameAndAccess> methods;
  private final ClassReader itemSource;
  private final BaseClassVisitor target;
  private boolean shouldAddFields = true;
  private boolean shouldAddMethods = true;

  public ItemAddingClassVisitor(BaseClassVisitor parent,
                                Map<String, NameAndAccess> fields,
                                Map<String, NameAndAccess> methods,
                                ClassReader itemSource, String forceClassName) {
    super(parent);
    // These maps are stored as given; the adding visitors make their own copies before removing
    // entries.
    this.fields = fields;
    if (this.fields.isEmpty()) {
      shouldAddFields = false;
    }
    this.methods = methods;
    if (this.methods.isEmpty()) {
      shouldAddMethods = false;
    }
    this.itemSource = itemSource;
    this.target = forceClassName != null && !forceClassName.equals(parent.targetClass)
        ? new ClassRebasingClassVisitor(parent, forceClassName) : parent;
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    // Every method visit calls this, but the cleared flag means only the first call replays the
    // item source.
    addFieldsOnce();
    return super.visitMethod(access, name, descriptor, signature, exceptions);
  }

  @Override
  public void visitEnd() {
    // Fields go first so that, when methods are added next, the fields flag is already false and
    // the work can be marked done.
    addFieldsOnce();
    addMethodsOnce();
    super.visitEnd();
    if (target != cv) {
      target.visitEnd();
    }
  }

  private void addFieldsOnce() {
    if (shouldAddFields) {
      shouldAddFields = false;
      itemSource.accept(new FieldAddingClassVisitor(target, fields), 0);
      // The work is marked done only after both passes have run, whichever finishes second.
      if (!shouldAddMethods) {
        workIsDone();
      }
    }
  }

  private void addMethodsOnce() {
    if (shouldAddMethods) {
      shouldAddMethods = false;
      // MethodAddingClassVisitor matches keys of the form name plus descriptor, so the methods map
      // must use that form.
      itemSource.accept(new MethodAddingClassVisitor(target, methods), 0);
      if (!shouldAddFields) {
        workIsDone();
      }
    }
  }

  @Override
  protected String unfinishedWorkMessage() {
    String message = "Unable to add ";
    if (!fields.isEmpty()) {
      message += "fields `" + String.join(", ", fields.keySet()) + (shouldAddMethods ? "` and " : "` ");
    }
    if (!methods.isEmpty()) {
      message += "methods `" + String.join(", ", methods.keySet()) + "`";
    }
    return message + " in `" + getWorkingClass() + "`";
  }
}

/*
 * Copies selected methods from a separate class reader into the visited class, doing it once when
 * the visited class ends. The copies go either straight to the parent or through a
 * ClassRebasingClassVisitor when forceClassName names a class other than the parent's targetClass.
 * An empty request marks the work done at once.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class AbstractMethodAddingClassVisitor extends BaseClassVisitor implements Opcodes {
  private static final Logger LOG =
      CoreAgent.getLog(AbstractMethodAddingClassVisitor.class.getSimpleName());

  private final Map<String, NameAndAccess> methods;
  private final ClassReader itemSource;
  private final BaseClassVisitor target;

  private boolean shouldAddMethods = true;

  public AbstractMethodAddingClassVisitor(
      BaseClassVisitor parent,
      Map<String, NameAndAccess> methodsToAdd,
      ClassReader itemSource,
      String forceClassName) {
    super(parent);
    this.methods = new HashMap<>(methodsToAdd);
    shouldAddMethods = !methodsToAdd.isEmpty();
    if (!shouldAddMethods) {
      workIsDone();
    }

    this.itemSource = itemSource;

    // A null forceClassName, or one equal to the parent's targetClass, sends the added methods to
    // the parent itself.
    this.target =
        forceClassName != null && !forceClassName.equals(parent.targetClass)
            ? new ClassRebasingClassVisitor(parent, forceClassName)
            : parent;
  }

  @Override
  public void visitEnd() {
    addMethodsOnce();
    super.visitEnd();
    // A separate rebasing visitor is not the delegate cv, so it gets its own visitEnd after the
    // visited class has ended.
    if (target != cv) {
      target.visitEnd();
    }
  }

  /**
   * The flag is cleared before the reader runs, so the item source is replayed at most once.
   */
  private void addMethodsOnce() {
    if (shouldAddMethods) {
      shouldAddMethods = false;
      itemSource.accept(new MethodAddingClassVisitor(target, methods), 0);
      workIsDone();
    }
  }

  @Override
  protected String unfinishedWorkMessage() {
    String message = "Unable to add ";
    if (!methods.isEmpty()) {
      message += "abstract methods `" + String.join(", ", methods.keySet()) + "`";
    }
    return message + " in `" + getWorkingClass() + "`";
  }
}

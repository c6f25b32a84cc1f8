/*
 * Replays a class reader and copies the methods whose name plus descriptor appears in its map into
 * the parent. Each copied method keeps its name and descriptor and gets that entry's access
 * transform. Other methods go to super.visitMethod rather than the parent. The work is marked done
 * when every requested method has been found.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class MethodAddingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG =
      CoreAgent.getLog(MethodAddingClassVisitor.class.getSimpleName());

  private final ClassVisitor target;
  private final Map<String, NameAndAccess> methods;

  /**
   * The single entry is keyed by access.getName(), so it matches only a source method whose name
   * followed by its descriptor equals that name.
   */
  public MethodAddingClassVisitor(BaseClassVisitor parent, NameAndAccess access) {
    this(parent, Collections.singletonMap(access.getName(), access));
  }

  public MethodAddingClassVisitor(BaseClassVisitor parent, Map<String, NameAndAccess> methodsToAdd) {
    super(parent, false);
    this.target = parent;
    this.methods = new HashMap<>(methodsToAdd);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    // For example, a method "apply" with descriptor "(I)V" is looked up as "apply(I)V".
    String entity = name + descriptor;
    if (methods.containsKey(entity)) {
      LOG.debug(() -> "Adding method " + entity + " to " + targetClass);
      NameAndAccess change = methods.remove(entity);
      if (methods.isEmpty()) {
        workIsDone();
      }
      // Returning the target's method visitor makes the source method's body be written into the
      // target class.
      return target.visitMethod(
              change.transformAccess(access),
              name, descriptor, signature, exceptions);
    }
    LOG.trace(() -> "Skipping method " + entity + " in " + targetClass);
    return super.visitMethod(access, name, descriptor, signature, exceptions);
  }

  @Override
  protected String unfinishedWorkMessage() {
    return "Unable to find methods `" + String.join(", ", methods.keySet()) + "` in `" + getWorkingClass() + "`";
  }
}

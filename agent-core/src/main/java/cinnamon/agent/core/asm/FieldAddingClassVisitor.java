/*
 * Replays a class reader and copies the fields named in its map into the parent, keeping each
 * field's name and applying that field's access transform. Fields that are not requested go to
 * super.visitField rather than the parent. Each match is removed from the map, and the work is
 * marked done once the map is empty.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.logging.Logger;

import java.util.HashMap;
import java.util.Map;

final class FieldAddingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG = CoreAgent.getLog(FieldAddingClassVisitor.class.getSimpleName());

  private final ClassVisitor target;
  private final Map<String, NameAndAccess> fields;

  /**
   * The map is copied, so the caller's map is untouched while entries are removed here.
   */
  public FieldAddingClassVisitor(BaseClassVisitor parent, Map<String, NameAndAccess> fieldsToAdd) {
    super(parent, false);
    this.target = parent;
    this.fields = new HashMap<>(fieldsToAdd);
  }

  @Override
  public FieldVisitor visitField(
      int access, String name, String descriptor, String signature, Object value) {
    // Fields are matched by name alone, so the descriptor of the copied field is whatever the item
    // source declares.
    if (fields.containsKey(name)) {
      LOG.debug(() -> "Adding field " + name + ":" + descriptor + " to " + targetClass);
      NameAndAccess change = fields.remove(name);
      if (fields.isEmpty()) {
        workIsDone();
      }
      // The returned field visitor comes from the target, so the field's annotations and
      // attributes are written there too.
      return target.visitField(change.transformAccess(access), name, descriptor, signature, value);
    }
    LOG.trace(() -> "Skipping field " + name + ":" + descriptor + " in " + targetClass);
    return super.visitField(access, name, descriptor, signature, value);
  }

  @Override
  protected String unfinishedWorkMessage() {
    return "Unable to find fields `"
        + String.join(", ", fields.keySet())
        + "` in `"
        + getWorkingClass()
        + "`";
  }
}

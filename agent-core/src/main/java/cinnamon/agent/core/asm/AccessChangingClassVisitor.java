/*
 * Passes a class through with its class access rewritten by classAccess and with chosen fields and
 * methods renamed and given new access. Each requested change is removed from its map when it is
 * applied, so a member is changed at most once. Once both maps are empty, the work is marked done.
 * Whatever remains unmatched is listed by unfinishedWorkMessage.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.logging.Logger;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Changes access of selected class's fields and methods.
 */
public final class AccessChangingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG =
      CoreAgent.getLog(AccessChangingClassVisitor.class.getSimpleName());

  /**
   * Applied to the class access of every class this visitor sees, not only to the selected
   * members.
   */
  private final NameAndAccess classAccess;
  /**
   * Keyed by field name alone, because fields are matched without their descriptor.
   */
  private final Map<String, NameAndAccess> fields;
  /**
   * Keyed by method name followed by descriptor, for example "run(I)V", so overloads are told
   * apart.
   */
  private final Map<String, NameAndAccess> methods;

  private static String showClassAccess(int access) {
    return showAccess(Modifier.classModifiers(), access);
  }

  private static String showFieldAccess(int access) {
    return showAccess(Modifier.fieldModifiers(), access);
  }

  private static String showMethodAccess(int access) {
    return showAccess(Modifier.methodModifiers(), access);
  }

  /**
   * Masking with the modifier set for the member kind keeps the named part to flags that kind can
   * have, while the hex shows every bit. For example, method access 0x1009 prints as "public
   * static (0x1009)", because 0x1000 is not a method modifier. The mask also keeps the shared bits
   * 0x40 and 0x80 from being named volatile or transient on a method.
   */
  private static String showAccess(int modifiers, int access) {
    return Modifier.toString(modifiers & access) + " (" + hex(access) + ")";
  }

  private static String hex(int value) {
    return "0x" + Integer.toHexString(value);
  }

  /**
   * These flags record only whether each map started non-empty; they are not cleared as entries
   * are applied.
   */
  private boolean shouldChangeFields = true;
  private boolean shouldChangeMethods = true;

  /**
   * Set by visit and used only in trace messages, so it stays null until the class header has been
   * visited.
   */
  private String className = null;

  public AccessChangingClassVisitor(
      BaseClassVisitor parent,
      NameAndAccess classAccess,
      Map<String, NameAndAccess> fields,
      Map<String, NameAndAccess> methods) {
    super(parent);
    this.classAccess = classAccess;
    this.fields = new HashMap<>(fields);
    if (this.fields.isEmpty()) {
      shouldChangeFields = false;
    }
    this.methods = new HashMap<>(methods);
    if (this.methods.isEmpty()) {
      shouldChangeMethods = false;
    }
    // When neither map has entries there is nothing to find, so the work counts as done from the
    // start.
    if (!(shouldChangeMethods || shouldChangeFields)) {
      workIsDone();
    }
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    className = name;
    // Only the trace message uses this value; the forwarded access comes from a second call to
    // transformAccess.
    final int changedAccess = classAccess.transformAccess(access);
    LOG.trace(
        () ->
            "Changing access of class "
                + className
                + " from "
                + showClassAccess(access)
                + " to "
                + showClassAccess(changedAccess));
    super.visit(version, classAccess.transformAccess(access), name, signature, superName,
        interfaces);
  }

  @Override
  public FieldVisitor visitField(
      int access, String name, String descriptor, String signature, Object value) {
    int theAccess = access;
    String newName = name;
    if (shouldChangeFields && fields.containsKey(name)) {
      // Removing the entry lets the emptiness checks below track which requested members are still
      // unmatched.
      final NameAndAccess change = fields.remove(name);
      theAccess = change.transformAccess(access);
      newName = change.transformName(name);
      final String finalNewName = newName;
      final int finalAccess = theAccess;
      LOG.trace(
          () ->
              "Changing access and name of field "
                  + className
                  + "."
                  + name
                  + " "
                  + showFieldAccess(access)
                  + " to "
                  + finalNewName
                  + " "
                  + showFieldAccess(finalAccess));
      // Completion needs both maps drained, so a field can finish the work only after every
      // requested method has already been seen.
      if (fields.isEmpty() && methods.isEmpty()) {
        workIsDone();
      }
    }
    return super.visitField(theAccess, newName, descriptor, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    int theAccess = access;
    String newName = name;
    if (shouldChangeMethods) {
      // The lookup key joins name and descriptor the same way the methods map is keyed.
      final String entity = name + descriptor;
      if (methods.containsKey(entity)) {
        final NameAndAccess change = methods.remove(entity);
        theAccess = change.transformAccess(access);
        newName = change.transformName(name);
        final String finalNewName = newName;
        final int finalAccess = theAccess;
        LOG.trace(
            () ->
                "Changing access and name of method "
                    + className
                    + "."
                    + entity
                    + " "
                    + showMethodAccess(access)
                    + " to "
                    + finalNewName
                    + descriptor
                    + " "
                    + showMethodAccess(finalAccess));
        if (fields.isEmpty() && methods.isEmpty()) {
          workIsDone();
        }
      }
    }
    // Members not in the maps, and all members once both maps are drained, are forwarded with
    // their original name and access.
    return super.visitMethod(theAccess, newName, descriptor, signature, exceptions);
  }

  @Override
  protected String unfinishedWorkMessage() {
    String message = "Unable to change access of ";
    // The joiner text depends on whether a methods part follows. With fields {a} and methods
    // {m()V} left over, the message reads "Unable to change access of fields `a` and methods
    // `m()V` in `...`".
    if (shouldChangeFields) {
      message += "fields `" + String.join(", ", fields.keySet()) + (shouldChangeMethods ? "` and " : "` ");
    }
    if (shouldChangeMethods) {
      message += "methods `" + String.join(", ", methods.keySet()) + "`";
    }
    return message + " in `" + getWorkingClass() + "`";
  }
}

/*
 * Wraps selected methods of the visited class. Each matched method is kept, made private and
 * renamed with a "$$original" suffix, and a wrapper method read from a separate class reader is
 * emitted in its place under the original name and access. Inside the wrapper, every static call
 * to OriginalMethod is replaced by code that reloads the wrapper's receiver and arguments and
 * invokes the renamed original. The item source is replayed once per wrapped method, during that
 * method's visit, so each wrapper reaches the target before the renamed original does.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public final class MethodWrappingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG =
      CoreAgent.getLog(MethodWrappingClassVisitor.class.getSimpleName());

  /**
   * Maps a wrapped method's name plus descriptor to the key that picks the wrapper method out of
   * the item source.
   */
  private final Map<String, String> methods;
  private final ClassReader itemSource;
  private final BaseClassVisitor target;
  private boolean shouldWrapMethods = true;
  /**
   * Passed through to the rewritten calls as their interface flag.
   */
  private final boolean isInterface;

  public MethodWrappingClassVisitor(BaseClassVisitor parent,
                                    Map<String, String> methods,
                                    ClassReader itemSource,
                                    String forceClassName) {
    this(parent, methods, itemSource, forceClassName, false);
  }

  public MethodWrappingClassVisitor(BaseClassVisitor parent,
                                    Map<String, String> methods,
                                    ClassReader itemSource,
                                    String forceClassName,
                                    boolean isInterface) {
    super(parent);
    this.methods = new HashMap<>(methods);
    if (this.methods.isEmpty()) {
      shouldWrapMethods = false;
    }
    this.itemSource = itemSource;
    // The comparison uses this visitor's own targetClass, which was set by the super constructor
    // from the parent.
    this.target = forceClassName != null && !forceClassName.equals(targetClass) ?
        new ClassRebasingClassVisitor(parent, forceClassName) : parent;
    this.isInterface = isInterface;
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    int theAccess = access;
    String newName = name;
    if (shouldWrapMethods) {
      final String entity = name + descriptor;
      if (methods.containsKey(entity)) {
        // Removing the entry lets unfinishedWorkMessage list only the methods that were never
        // seen.
        final String wrapperName = methods.remove(entity);
        if (methods.isEmpty()) {
          shouldWrapMethods = false;
          workIsDone();
        }
        // private, `$$original`
        theAccess =
            access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
        newName = name + "$$original";
        // MethodAddingClassVisitor picks out the wrapper and gives it the wrapped method's own
        // access. OriginalMethodClassVisitor then renames it to the wrapped method's name and
        // rewrites its calls.
        itemSource.accept(
            new MethodAddingClassVisitor(
                new OriginalMethodClassVisitor(
                    target, targetClass, name, descriptor, access, newName, isInterface),
                new NameAndAccess(wrapperName, access)),
            0);
      }
    }
    return super.visitMethod(theAccess, newName, descriptor, signature, exceptions);
  }

  /**
   * Unlike the adding visitors, the separate rebasing target is ended before the delegate.
   */
  @Override
  public void visitEnd() {
    if (target != cv) {
      target.visitEnd();
    }
    super.visitEnd();
  }

  @Override
  public String unfinishedWorkMessage() {
    return "Unable to wrap methods `"
        + String.join(", ", methods.keySet())
        + "` in `"
        + getWorkingClass()
        + "`";
  }

  /**
   * Receives the wrapper method copied from the item source and re-emits it under the wrapped
   * method's name. Inside that method it turns OriginalMethod calls into calls to the renamed
   * original.
   */
  private static final class OriginalMethodClassVisitor extends BaseClassVisitor {
    private static final String ORIGINAL_METHOD =
        OriginalMethod.class.getName().replace(".", "/");

    private final String originalClass;
    private final String originalName;
    private final String originalDesc;
    private final int originalAccess;
    private final String wrappedName;
    /**
     * Holds one letter per parameter: the primitive descriptor letter, or 'L' for any object or
     * array.
     */
    private final String argTypes;
    private final boolean isInterface;

    public OriginalMethodClassVisitor(
        BaseClassVisitor parent,
        String originalClass,
        String originalName,
        String originalDesc,
        int originalAccess,
        String wrappedName,
        boolean isInterface) {
      super(parent);
      this.originalClass = originalClass;
      this.originalName = originalName;
      this.originalDesc = originalDesc;
      this.originalAccess = originalAccess;
      this.wrappedName = wrappedName;
      // The text between the parentheses of the descriptor, for example "I[Ljava/lang/String;J"
      // for "(I[Ljava/lang/String;J)V", gives argTypes "ILJ".
      final String parameterTypes =
          originalDesc.substring(1, originalDesc.lastIndexOf(")"));
      final StringBuilder argTypes = new StringBuilder();
      for (int i = 0; i < parameterTypes.length(); i++) {
        char c = parameterTypes.charAt(i);
        if (c == '[') {
          // arrays are loaded as references, whatever their element type
          while (parameterTypes.charAt(i) == '[') {
            i++;
          }
          argTypes.append('L');
          // An object array has a class name to skip up to its ';'; for a primitive array, the
          // loop's own increment skips the element letter.
          if (parameterTypes.charAt(i) == 'L') {
            do {
              i++;
            } while (i < parameterTypes.length() && parameterTypes.charAt(i) != ';');
          }
          continue;
        }
        argTypes.append(c);
        if (c == 'L') {
          do {
            i++;
          } while (i < parameterTypes.length() && parameterTypes.charAt(i) != ';');
        }
      }
      this.argTypes = argTypes.toString();
      this.isInterface = isInterface;
    }

    @Override
    protected String unfinishedWorkMessage() {
      return null;
    }

    /**
     * Only the wrapper reaches this visitor, so its name is replaced with originalName while its
     * descriptor is kept.
     */
    @Override
    public MethodVisitor visitMethod(
        int access, String name, String descriptor, String signature, String[] exceptions) {
      return new OriginalMethodMethodVisitor(
          super.visitMethod(access, originalName, descriptor, signature, exceptions),
          isInterface);
    }

    private final class OriginalMethodMethodVisitor extends MethodVisitor {
      private final boolean isInterface;
      public OriginalMethodMethodVisitor(MethodVisitor mv, boolean isInterface) {
        super(Opcodes.ASM7, mv);
        this.isInterface = isInterface;
      }

      @Override
      public void visitMethodInsn(
          int opcodeAndSource, String owner, String name, String descriptor, boolean isInterface) {
        // Any static method on OriginalMethod is matched, whatever its name or descriptor, and the
        // call itself is not emitted.
        if (opcodeAndSource == Opcodes.INVOKESTATIC && ORIGINAL_METHOD.equals(owner)) {
          // An instance wrapper holds its receiver in slot 0, so the arguments start at slot 1; a
          // static wrapper's arguments start at slot 0.
          final boolean generateLoadThis = (originalAccess & Opcodes.ACC_STATIC) == 0;
          int index = 0;
          if (generateLoadThis) {
            mv.visitVarInsn(Opcodes.ALOAD, index);
            index++;
          }
          // For "ILJ" in an instance method this emits ALOAD 0, ILOAD 1, ALOAD 2 and LLOAD 3,
          // leaving the next free slot at 5.
          for (int i = 0; i < argTypes.length(); i++) {
            switch (argTypes.charAt(i)) {
              case 'Z':
              case 'B':
              case 'S':
              case 'C':
              case 'I':
                mv.visitVarInsn(Opcodes.ILOAD, index);
                index += 1;
                break;
              case 'J':
                mv.visitVarInsn(Opcodes.LLOAD, index);
                // Long and double values take two local slots each, so the next argument's slot
                // moves by two.
                index += 2;
                break;
              case 'F':
                mv.visitVarInsn(Opcodes.FLOAD, index);
                index += 1;
                break;
              case 'D':
                mv.visitVarInsn(Opcodes.DLOAD, index);
                index += 2;
                break;
              case 'L':
                mv.visitVarInsn(Opcodes.ALOAD, index);
                index += 1;
                break;
            }
          }

          // The renamed original is private, so instance calls use INVOKESPECIAL on the original
          // class rather than a virtual call.
          if (generateLoadThis) {
            mv.visitMethodInsn(
                Opcodes.INVOKESPECIAL, originalClass, wrappedName, originalDesc, this.isInterface);
          } else {
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC, originalClass, wrappedName, originalDesc, this.isInterface);
          }
        } else {
          super.visitMethodInsn(opcodeAndSource, owner, name, descriptor, isInterface);
        }
      }
    }
  }
}

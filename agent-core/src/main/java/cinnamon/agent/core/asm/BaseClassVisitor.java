package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor in the chain that rewrites one class. Every visitor of a chain, including those that
 * read template classes, registers with the chain's root, so that after the visit the work that
 * one of them could not finish is known.
 */
public abstract class BaseClassVisitor extends ClassVisitor {
  /** The internal name of the class being rewritten. */
  protected final String targetClass;

  private final List<BaseClassVisitor> chain;
  private boolean workDone = false;

  /** The root of a chain, writing to the given visitor. */
  protected BaseClassVisitor(ClassVisitor classVisitor, String targetClass) {
    super(Opcodes.ASM9, classVisitor);
    this.targetClass = targetClass;
    this.chain = new ArrayList<>();
    this.chain.add(this);
  }

  protected BaseClassVisitor(BaseClassVisitor parent) {
    this(parent, true);
  }

  /**
   * With delegate false, events are not passed on to the parent; such a visitor reads another
   * class and hands on only what it picks.
   */
  protected BaseClassVisitor(BaseClassVisitor parent, boolean delegate) {
    super(Opcodes.ASM9, delegate ? parent : null);
    this.targetClass = parent.targetClass;
    this.chain = parent.chain;
    this.chain.add(this);
  }

  protected void workIsDone() {
    workDone = true;
  }

  protected String getWorkingClass() {
    return targetClass;
  }

  /**
   * What this visitor could not do, or null when it has nothing that must be done.
   */
  protected abstract String unfinishedWorkMessage();

  /**
   * The messages of every visitor of this chain that did not finish its work.
   */
  public List<String> unfinishedWork() {
    List<String> messages = new ArrayList<>();
    for (BaseClassVisitor visitor : new ArrayList<>(chain)) {
      if (!visitor.workDone) {
        String message = visitor.unfinishedWorkMessage();
        if (message != null) {
          messages.add(message);
        }
      }
    }
    return messages;
  }
}

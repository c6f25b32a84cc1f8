package cinnamon.agent.core.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * A member (a field name, or a method name with its descriptor) and how its access and name are to
 * change. Without an access the member keeps its own; without a name transformer, its name.
 */
public final class NameAndAccess {
  private static final int KEEP_ACCESS = -1;

  @FunctionalInterface
  public interface NameTransformer {
    String transform(String name);
  }

  private final String name;
  private final int access;
  private final NameTransformer nameTransformer;

  public NameAndAccess(String name) {
    this(name, KEEP_ACCESS, null);
  }

  public NameAndAccess(String name, int access) {
    this(name, access, null);
  }

  public NameAndAccess(String name, NameTransformer nameTransformer) {
    this(name, KEEP_ACCESS, nameTransformer);
  }

  private NameAndAccess(String name, int access, NameTransformer nameTransformer) {
    this.name = name;
    this.access = access;
    this.nameTransformer = nameTransformer;
  }

  public String getName() {
    return name;
  }

  public int transformAccess(int oldAccess) {
    return access == KEEP_ACCESS ? oldAccess : access;
  }

  public String transformName(String oldName) {
    return nameTransformer == null ? oldName : nameTransformer.transform(oldName);
  }

  public static List<NameAndAccess> convert(String... names) {
    return convert(null, names);
  }

  public static List<NameAndAccess> convert(NameTransformer nameTransformer, String... names) {
    List<NameAndAccess> result = new ArrayList<>(names.length);
    for (String name : names) {
      result.add(new NameAndAccess(name, nameTransformer));
    }
    return result;
  }
}

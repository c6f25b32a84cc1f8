package cinnamon.agent.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class bytes from a list of template jars, searched in order.
 */
public class ClassBytesLoader {
    private final String[] jarNames;

    public ClassBytesLoader(String... jarNames) {
        this.jarNames = jarNames;
    }

    /**
     * The bytes of a resource from the first jar that has it, or null.
     */
    public byte[] getResourceAsBytes(String resource) {
        for (String jarName : jarNames) {
            byte[] bytes = JarJar.getResourceAsBytes(jarName, resource);
            if (bytes != null) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * The bytes of a class given by internal name, or null.
     */
    public byte[] getClassBytes(String className) {
        return getResourceAsBytes(className + ".class");
    }

    /**
     * The internal names of the classes in the jars whose names start with the prefix.
     */
    public List<String> getClassesStartingWith(String prefix) {
        List<String> classes = new ArrayList<>();
        for (String jarName : jarNames) {
            for (String resource : JarJar.getResourceNames(jarName)) {
                if (resource.startsWith(prefix) && resource.endsWith(".class")) {
                    classes.add(resource.substring(0, resource.length() - ".class".length()));
                }
            }
        }
        Collections.sort(classes);
        return classes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(jarNames);
    }
}

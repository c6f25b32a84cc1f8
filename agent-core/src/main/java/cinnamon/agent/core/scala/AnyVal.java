package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.Version;

/**
 * JVM names of a Scala value class's methods: their bodies are static "$extension" methods of the
 * companion object's class, taking the wrapped value as first argument (part of argTypes here).
 */
public final class AnyVal {
    private final Version scalaVersion;
    private final String name;

    public AnyVal(Version scalaVersion, String name) {
        this.scalaVersion = scalaVersion;
        this.name = name;
    }

    public String getImplementationName() {
        return name + "$";
    }

    public String getMethod(String method, String argTypes, String returnType) {
        return Helpers.method(method + "$extension", argTypes, returnType);
    }
}

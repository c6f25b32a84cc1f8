package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.Version;

/**
 * JVM names of a Scala trait's members. From Scala 2.12 on a trait is an interface that holds its
 * own method bodies, and its private methods carry the trait's expanded name.
 */
public final class Trait {
    private final Version scalaVersion;
    private final String name;

    public Trait(Version scalaVersion, String name) {
        this.scalaVersion = scalaVersion;
        this.name = name;
    }

    public String getImplementationName() {
        return name;
    }

    public String getMethod(String method, String argTypes, String returnType) {
        return Helpers.method(method, argTypes, returnType);
    }

    public String getPrivateMethod(String method, String argTypes, String returnType) {
        return Helpers.method(Class.expandedName(name, method), argTypes, returnType);
    }
}

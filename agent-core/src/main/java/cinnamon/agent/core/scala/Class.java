/*
 * Builds the JVM name of a Scala class's private method as nested classes reach it: the internal
 * class name with slashes turned into dollar signs, then "$$" and the method name, with a
 * descriptor added through Helpers.method.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.Version;

/**
 * JVM names of a Scala class's private methods that nested classes call: Scala makes them public
 * under the expanded name "package$Class$$method".
 */
public final class Class {
    private final Version scalaVersion;
    private final String name;

    public Class(Version scalaVersion, String name) {
        this.scalaVersion = scalaVersion;
        this.name = name;
    }

    /**
     * For example, ("akka/actor/ActorCell", "foo") gives "akka$actor$ActorCell$$foo". Trait uses
     * the same scheme for its private methods.
     */
    static String expandedName(String className, String method) {
        return className.replace('/', '$') + "$$" + method;
    }

    public String getReachablePrivateMethod(String method) {
        return expandedName(name, method);
    }

    public String getReachablePrivateMethod(String method, String argTypes, String returnType) {
        return Helpers.method(getReachablePrivateMethod(method), argTypes, returnType);
    }

    /**
     * Gives the same name as getReachablePrivateMethod.
     */
    public String getPublicToPrivateMethod(String method) {
        return expandedName(name, method);
    }

    public String getPublicToPrivateMethod(String method, String argTypes, String returnType) {
        return Helpers.method(getPublicToPrivateMethod(method), argTypes, returnType);
    }
}

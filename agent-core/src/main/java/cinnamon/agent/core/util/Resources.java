package cinnamon.agent.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Where a transformation finds resources: the application's class loader, or template jars, with
 * fallbacks. Classes given to addClass are made loadable in the application's class loader.
 */
public abstract class Resources {
    /**
     * The bytes of a resource, such as "a/b/C.class", or null when there is none.
     */
    public abstract byte[] getResourceAsBytes(String resource);

    /**
     * Where a resource comes from (a URL), or null when there is none.
     */
    public abstract String getResourcePath(String resource);

    /**
     * The application's class loader that these resources read from; null for template jars.
     */
    public ClassLoader getClassLoader() {
        return null;
    }

    /**
     * Makes the class, given by internal name and bytes, loadable in the application's class
     * loader, unless it can already load it.
     */
    public void addClass(String className, byte[] bytes) {
        throw new UnsupportedOperationException("Cannot add class " + className + " to " + this);
    }

    /**
     * Loads the class through the application's class loader, so that its own transformations run.
     */
    public void forceClass(String className) {
        throw new UnsupportedOperationException("Cannot load class " + className + " through " + this);
    }

    /**
     * These resources first, then the other ones; classes are added where these add them.
     */
    public Resources fallbackTo(Resources other) {
        Resources first = this;
        return new Resources() {
            @Override
            public byte[] getResourceAsBytes(String resource) {
                byte[] bytes = first.getResourceAsBytes(resource);
                return bytes != null ? bytes : other.getResourceAsBytes(resource);
            }

            @Override
            public String getResourcePath(String resource) {
                String path = first.getResourcePath(resource);
                return path != null ? path : other.getResourcePath(resource);
            }

            @Override
            public ClassLoader getClassLoader() {
                return first.getClassLoader();
            }

            @Override
            public void addClass(String className, byte[] bytes) {
                first.addClass(className, bytes);
            }

            @Override
            public void forceClass(String className) {
                first.forceClass(className);
            }
        };
    }

    /**
     * The resources of template jars.
     */
    public static Resources in(ClassBytesLoader loader) {
        return new Resources() {
            @Override
            public byte[] getResourceAsBytes(String resource) {
                return loader.getResourceAsBytes(resource);
            }

            @Override
            public String getResourcePath(String resource) {
                return loader.getResourceAsBytes(resource) != null ? loader + "!/" + resource : null;
            }
        };
    }

    /**
     * The resources of a class loader (the system class loader for null); adding and forcing
     * classes go to the given class adder.
     */
    static Resources of(ClassLoader classLoader, AgentBuilder.ClassAdder adder) {
        return new Resources() {
            private URL find(String resource) {
                return classLoader == null
                        ? ClassLoader.getSystemResource(resource)
                        : classLoader.getResource(resource);
            }

            @Override
            public byte[] getResourceAsBytes(String resource) {
                URL url = find(resource);
                if (url == null) {
                    return null;
                }
                try (InputStream in = url.openStream()) {
                    return JarJar.readAll(in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public String getResourcePath(String resource) {
                URL url = find(resource);
                return url == null ? null : url.toString();
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader;
            }

            @Override
            public void addClass(String className, byte[] bytes) {
                if (find(className + ".class") == null) {
                    adder.addClass(classLoader, className, bytes);
                }
            }

            @Override
            public void forceClass(String className) {
                adder.forceClass(classLoader, className);
            }

            @Override
            public String toString() {
                return "Resources of " + classLoader;
            }
        };
    }
}

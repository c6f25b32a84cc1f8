package cinnamon.agent.core.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for transforming a class directory from the command line.
 */
public final class ClassDirectoryTransformer {
    private ClassDirectoryTransformer() { }

    /**
     * The URLs of a classpath in the platform's form ("a.jar:b/classes"); none for null.
     */
    public static URL[] classpathToUrls(String classpath) {
        List<URL> urls = new ArrayList<>();
        if (classpath != null) {
            for (String entry : classpath.split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    try {
                        urls.add(new File(entry).toURI().toURL());
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException("Bad classpath entry: " + entry, e);
                    }
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}

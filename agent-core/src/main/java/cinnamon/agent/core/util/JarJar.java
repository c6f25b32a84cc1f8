package cinnamon.agent.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Reads the template jars that the agent jar carries as entries under their own names.
 */
public final class JarJar {
    private static final Map<String, Map<String, byte[]>> JARS = new ConcurrentHashMap<>();

    private JarJar() { }

    /**
     * The bytes of an entry of the named inner jar, or null when the jar or the entry is missing.
     */
    public static byte[] getResourceAsBytes(String jarName, String resource) {
        return JARS.computeIfAbsent(jarName, JarJar::readJar).get(resource);
    }

    /**
     * The names of all entries of the named inner jar.
     */
    static Set<String> getResourceNames(String jarName) {
        return JARS.computeIfAbsent(jarName, JarJar::readJar).keySet();
    }

    private static Map<String, byte[]> readJar(String jarName) {
        InputStream in = JarJar.class.getClassLoader() == null
                ? ClassLoader.getSystemResourceAsStream(jarName)
                : JarJar.class.getClassLoader().getResourceAsStream(jarName);
        if (in == null) {
            return Collections.emptyMap();
        }
        Map<String, byte[]> entries = new HashMap<>();
        try (JarInputStream jar = new JarInputStream(in)) {
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), readAll(jar));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template jar " + jarName, e);
        }
        return entries;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

/*
 * Collects module versions from every META-INF/MANIFEST.MF that the agent's class loader can see,
 * keeping only manifests whose vendor id matches the given vendor or bundle. The constructor does
 * all the reading once. The query methods then only look at the resulting title-to-version map, so
 * versions can be compared across modules, for example to spot that they differ.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A simple class which will read manifest infos and provide some data about it.
 */
public class ManifestInfo {
    private static Logger LOG = CoreAgent.getLog(ManifestInfo.class.getSimpleName());

    private static final String IMPL_TITLE = "Implementation-Title";
    private static final String IMPL_VERSION = "Implementation-Version";
    private static final String IMPL_VENDOR = "Implementation-Vendor-Id";
    private static final String BUNDLE_NAME = "Bundle-Name";
    private static final String BUNDLE_VERSION = "Bundle-Version";
    private static final String BUNDLE_VENDOR = "Bundle-Vendor";

    /**
     * Keyed by Implementation-Title, or by Bundle-Name when that is absent, and filled only in the
     * constructor.
     */
    private final Map<String, Version> manifests = new HashMap<>();

    public ManifestInfo(String vendor) {
        this(vendor, "");
    }

    public ManifestInfo(String vendor, String bundle) {
        try {
            Enumeration<URL> resources = CoreAgent.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream inputStream = url.openStream()) {
                    Attributes mainAttributes = new Manifest(inputStream).getMainAttributes();
                    String title = mainAttributes.getValue(IMPL_TITLE) != null
                            ? mainAttributes.getValue(IMPL_TITLE)
                            : mainAttributes.getValue(BUNDLE_NAME);
                    String version = mainAttributes.getValue(IMPL_VERSION) != null
                            ? mainAttributes.getValue(IMPL_VERSION)
                            : mainAttributes.getValue(BUNDLE_VERSION);
                    String vendorId = mainAttributes.getValue(IMPL_VENDOR) != null
                            ? mainAttributes.getValue(IMPL_VENDOR)
                            : mainAttributes.getValue(BUNDLE_VENDOR);

                    // Title, version and vendor id each prefer the Implementation-* attribute and
                    // fall back to the Bundle-* one; a manifest lacking a title or a version is
                    // skipped.
                    if (title != null && version != null && (vendor.equals(vendorId) || bundle.equals(vendorId))) {
                        // A later manifest with the same title replaces the earlier entry.
                        manifests.put(title, new Version(version));
                    }
                }
            }
        } catch (IOException e) {
            // A failure to list or read any manifest stops the whole scan; entries gathered before
            // it are kept.
            LOG.warn(() -> "Could not read manifest information for vendor: " + vendor + " bundle: " + bundle, e);
        }
    }

    public boolean containsMixedVersions() {
        // Versions collapse by compareTo-based equality, so "1.0" and "1.0.0" count as one
        // version, while 2.5.0 and 2.6.1 give a set of size 2 and thus true.
        return new HashSet<>(manifests.values()).size() > 1;
    }

    public Map<String, Version> getModules() {
        return Collections.unmodifiableMap(manifests);
    }

    public Optional<Version> getVersion(String module) {
        if (manifests.containsKey(module)) {
            return Optional.of(manifests.get(module));
        }
        return Optional.empty();
    }
}

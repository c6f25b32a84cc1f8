package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.scaladsl.server.StandardRouteInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Main point of entry for the whole Akka HTTP instrumentation.
 * This class filters the matching classes based on the version of the Akka HTTP and Scala library
 * present in the classpath.
 */
public final class AkkaHttpInstrumenter {

    /**
     * Captures the filter and transformers logic for the different versions of Akka HTTP and available Scala-versions
     */
    public final static class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

        private final static Logger LOG = CoreAgent.getLog();

        // the decision is taken only once; after it, every further call returns no transformers
        private volatile boolean hasDecided = false;
        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders;

        /**
         *  @param checkClass to use Cinnamon's system property to decide whether to instrument
         *  @param checkMethod method to use Cinnamon's system property to decide whether to instrument
         *  @param transformerAdders transformations to apply
         */
        public AkkaHttpTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        /**
         * Decides on the supported versions of Akka HTTP to determine if to follow with instrumentation.
         */
        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
            // The filter runs for every class under akka/http, but the version check and
            // transformer setup must happen once, so later calls add nothing.
            if(hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformerMappings = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                // When the check says not to instrument, the empty list is returned and the
                // decision is still recorded as final.
                if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
                    Optional<Version> optionalAkkaHttpVersion = getAkkaHttpVersion(resources);
                    if (optionalAkkaHttpVersion.isPresent()) {
                        Version akkaHttpVersion = optionalAkkaHttpVersion.get();

                        CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, akkaHttpVersion);

                        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                        // Returns null for unsupported Akka HTTP or Scala versions; the builder
                        // then stays empty and no classes are transformed.
                        AkkaHttpInstrumenterData instrumenterData = AkkaHttpInstrumenterData.selectFor(akkaHttpVersion, ScalaInstrumenter.getScalaVersion(resources));
                        if (instrumenterData != null) {
                            LOG.debug("Using " + instrumenterData);
                            // The shared instrumentation classes are registered before any
                            // transformer runs, so transformed classes can resolve them.
                            addAkkaHttpInstrumentationClasses(resources, instrumenterData);
                            for (TransformerAdder<AkkaHttpInstrumenterData> transformerAdder : transformerAdders) {
                                LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
                                builder = transformerAdder.addTransformers(builder, instrumenterData);
                            }
                        }
                        transformerMappings = builder.getTransformers();
                    } else {
                        // Without a readable version no jar can be chosen, so nothing is
                        // instrumented; this path returns early without setting hasDecided.
                        LOG.warn("Could not find Akka HTTP version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                }
            } catch (Exception e) {
                // Any failure during setup is logged and the list built so far, usually empty, is
                // returned; the decision is still marked final.
                LOG.warn("Failed to set up Akka HTTP instrumentation. Not instrumenting classes!", e);
            }
            // Set after the work, so two threads entering together can both run the setup;
            // volatile only makes the final flag visible.
            hasDecided = true;
            return transformerMappings;
        }

    }

    private static final String MODULE_NAME = "Akka HTTP";

    private static final String MODULE_TAG = "akka-http";

    // must be equal to the common path of the SCALADSL_HTTPEXT
    private static final String FILTER_PREFIX = "akka/http";
    // this is the class we decide on, it is also a class we instrument
    private static final String SCALADSL_HTTPEXT = "akka/http/scaladsl/HttpExt";

    /** Registers the Akka HTTP transformer filter with the {@link TransformerAdder}s for all classes under the Akka HTTP package. */
    public static final TransformerFilterAdder instance = builder ->
            builder.filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(SCALADSL_HTTPEXT, "cnmHasInstrumentation()Z", Arrays.asList(
                    HttpMessageInstrumenter.instance,
                    HttpExtInstrumenter.instance,
                    PoolInterfaceActorInstrumenter.instance,
                    PoolInterfaceInstrumenter.instance,
                    PoolGatewayInstrumenter.instance,
                    HttpServerBluePrintInstrumenter.instance,
                    PathMatcherInstrumenter.instance,
                    FastFutureInstrumenter.instance,
                    StandardRouteInstrumenter.instance,
                    PoolMasterInstrumenter.instance,
                    PoolMasterActorInstrumenter.instance,
                    Http2Instrumenter.instance
            )));


    /** Reads the Akka HTTP version from the akka.http.Version$ class. */
    public static Optional<Version> getAkkaHttpVersion(Resources resources) throws IOException {
        // Reads the static "current" value from the akka.http.Version$ class bytes; an empty
        // result means the class or value was not found.
        return new VersionReader("akka/http/Version$.class", "current").readFrom(resources);
    }

    /**
     * Holds the Akka HTTP and Scala versions and loads the class bytes of the matching embedded jars.
     */
    public final static class AkkaHttpInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(AkkaHttpInstrumenterData.class.getSimpleName());
        private final Version version;
        private final Version scalaVersion;
        public AkkaHttpInstrumenterData(String[] classPathResources, Version version, Version scalaVersion) {
            super(classPathResources);
            this.version = version;
            this.scalaVersion = scalaVersion;
        }
        public Version getVersion() {return version;}
        public Version getScalaVersion() {return scalaVersion;}

        /**
         * Selects the embedded jars for the given Akka HTTP and Scala versions,
         * or returns null if the combination is not supported.
         */
        public static AkkaHttpInstrumenterData selectFor(Version version, Version scalaVersion) {
            AkkaHttpInstrumenterData instrumenterData = null;
            String[] classPathResources = null;
            // Requires Akka HTTP 10.1.9 or later and Scala 2.12 or later; anything below either
            // bound yields no jars.
            if (version.compareTo(AkkaHttpVersions.MINIMUM_VERSION_AKKA_HTTP) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {

                // Scala 2.14 and later fit neither flag, so classPathResources stays null and the
                // combination is rejected.
                boolean isScala2_12 = scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0;
                boolean isScala2_13 = scalaVersion.compareTo(ScalaVersions.SCALA_2_13) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0;

                if(isScala2_12){
                    // 10.2.0 and later use the 102x impl jar; 10.1.9 up to 10.2.0 use the 101x
                    // jar. Each pairs with the shared spi jar.
                    if(version.compareTo(AkkaHttpVersions.AKKA_HTTP_1020_VERSION) >= 0){
                        classPathResources = new String[]{"akka-http-102x-212-spi-impl.jar", "akka-http-spi.jar"};
                    } else {
                        classPathResources = new String[]{"akka-http-101x-212-spi-impl.jar", "akka-http-spi.jar"};
                    }
                } else if(isScala2_13) {
                    if(version.compareTo(AkkaHttpVersions.AKKA_HTTP_1020_VERSION) >= 0){
                        classPathResources = new String[]{"akka-http-102x-213-spi-impl.jar", "akka-http-spi.jar"};
                    } else {
                        classPathResources = new String[]{"akka-http-101x-213-spi-impl.jar", "akka-http-spi.jar"};
                    }
                }
            }

            if (classPathResources != null) {
                instrumenterData = new AkkaHttpInstrumenterData(classPathResources, version, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka HTTP version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Akka HTTP classes!");
            }
            return instrumenterData;
        }
    }

    /** Contains all the classes part of the instrumentation but not the instrumentation target. */
    public static String[] akkaHttpInstrumentationClasses = new String[] {
            "cinnamon/instrument/akka/http/AkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/AkkaHttpInstrumentation$DisabledException",
            "cinnamon/instrument/akka/http/EmptyAkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/NoAkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/AkkaHttpEnsemble"
    };

    /** Adds the common Akka HTTP classes to the resources. */
    private static void addAkkaHttpInstrumentationClasses(Resources resources, AkkaHttpInstrumenterData data) {
        // Each class is read from the selected embedded jars; the names are internal
        // slash-separated form.
        for (String instrumentationClass : akkaHttpInstrumentationClasses) {
            resources.addClass(instrumentationClass, data.getClassBytes(instrumentationClass));
        }
    }

}

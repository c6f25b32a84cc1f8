/*
 * Sets up Akka Stream instrumentation from the first class under akka/stream/ that the agent
 * offers to the filter. On that call the filter asks InstrumentationChecker whether to instrument,
 * passing the Materializer class and the cnmHasInstrumentation()Z method. It then derives the
 * stream module version and the Scala version and picks an SPI implementation jar for them. It
 * copies shared instrumentation classes into the class resources and threads one transformer
 * builder through every listed adder. The resulting transformers are wrapped so that class
 * transformations can also resolve classes from the SPI jar. They are handed back on the deciding
 * call, and later calls get an empty list.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaInstrumenter;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class AkkaStreamInstrumenter {

    public static final String MODULE_NAME = "Akka Stream";
    public static final String MODULE_TAG = "akka-stream";

    /**
     * Adders run in this list order, each receiving the builder returned by the one before it.
     */
    public static final TransformerFilterAdder instance = builder -> builder.filterStartsWith(
            "akka/stream/",
            new AkkaStreamTransformerFilter(
                    "akka/stream/Materializer",
                    "cnmHasInstrumentation()Z",
                    Arrays.asList(
                            MaterializerInstrumenter.instance,
                            PhasedFusingActorMaterializerInstrumenter.instance,
                            GraphStageInstrumenter.instance,
                            ActorGraphInterpreterAdapter.instance,
                            BoundaryEventInstrumenter.instance,
                            BatchingActorInputBoundaryInstrumenter.instance,
                            ContextPropagationInstrumenter.instance,
                            BufferInstrumenter.instance,
                            GraphInterpreterInstrumenter.instance,
                            MapAsyncInstrumenter.instance,
                            MapAsyncUnorderedInstrumenter.instance)));

    public static final class AkkaStreamTransformerFilter implements AgentBuilder.TransformerFilter {

        private static final Logger LOG = CoreAgent.getLog(AkkaStreamTransformerFilter.class.getSimpleName());

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders;
        /**
         * Set once a decision has completed, so later calls short-circuit to an empty list instead
         * of repeating the setup and registering the transformers again.
         */
        private volatile boolean hasDecided = false;

        public AkkaStreamTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String javaClassName) {
            if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                if (InstrumentationChecker.shouldInstrument("Akka Streams", checkClass, checkMethod, resources, LOG)) {
                    // The core Akka version is read first and then mapped through the manifest
                    // info for the akka-stream module tag. An empty Optional here means no Akka
                    // version was found at all.
                    Optional<Version> maybeAkkaStreamVersion = AkkaInstrumenter.getAkkaVersion(resources).map(v -> AkkaManifestInfo.INSTANCE.getVersion(MODULE_TAG, v));
                    if (maybeAkkaStreamVersion.isPresent()) {
                        Version akkaStreamVersion = maybeAkkaStreamVersion.get();
                        Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
                        CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, akkaStreamVersion);
                        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                        AkkaStreamInstrumenterData data = AkkaStreamInstrumenterData.selectFor(akkaStreamVersion, scalaVersion);
                        // selectFor returns null for unsupported version pairs. In that case no
                        // adder runs and the fresh builder's own list is returned.
                        if (data != null) {
                            LOG.debug("Using " + data);
                            // Copies each of the nine listed class files out of
                            // akka-stream-spi.jar into the resources given to this filter.
                            addAkkaStreamInstrumentationClasses(resources, data);
                            // apply all transformers
                            for (TransformerAdder<AkkaStreamInstrumenterData> adder : transformerAdders) {
                                LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                                builder = adder.addTransformers(builder, data);
                            }
                            // wrap the transformers so that they also see the SPI resources
                            transformers = builder.getTransformers().stream().map(l -> new AgentBuilder.Mapping<>(l.name, l.value.copy(data.resourceTransformer.andThen(l.value.getTransformer())))).collect(Collectors.toList());
                        } else {
                            transformers = builder.getTransformers();
                        }
                    } else {
                        LOG.warn("Could not find Akka Stream version nor Akka Version. Not instrumenting!");
                        // This return skips setting hasDecided, so the decision is attempted again
                        // on the next akka/stream/ class.
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                }
            } catch (Exception ex) {
                // Any exception leaves transformers as the empty list. hasDecided is still set
                // below, so a failed setup is not retried.
                LOG.warn("Failed to set up Akka Streams instrumentation. Not instrumenting classes!", ex);
            }
            hasDecided = true;
            return transformers;
        }
    }

    /**
     * Class names in internal slash form without the .class suffix, which
     * addAkkaStreamInstrumentationClasses appends when reading them from the SPI jar.
     */
    private static final String[] akkaStreamInstrumentationClasses = new String[]{
            "cinnamon/instrument/akka/stream/StageMetadata",
            "cinnamon/instrument/akka/stream/ConnectionMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation$DisabledException",
            "cinnamon/instrument/akka/stream/EmptyAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/NoAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiStageMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiConnectionMetadata"
    };

    private static void addAkkaStreamInstrumentationClasses(Resources resources, AkkaStreamInstrumenterData data) {
        for (String s: akkaStreamInstrumentationClasses) {
            resources.addClass(s, JarJar.getResourceAsBytes(data.getSPIJarName(), s + ".class"));
        }
    }

    /**
     * Carries the Akka and Scala versions to each adder. Through its ClassBytesLoader base, it
     * also carries the implementation jar chosen by selectFor.
     */
    public static final class AkkaStreamInstrumenterData extends ClassBytesLoader {

        private final static Logger LOG = CoreAgent.getLog(AkkaStreamInstrumenterData.class.getSimpleName());

        private final Version akkaVersion;
        private final Version scalaVersion;

        public AkkaStreamInstrumenterData(String[] jarNames, Version akkaVersion, Version scalaVersion) {
            super(jarNames);
            this.akkaVersion = akkaVersion;
            this.scalaVersion = scalaVersion;
        }

        /**
         * @return the name of the jar file with which to patch the akka classes
         */
        public String getSPIJarName() {
            // A constant, distinct from the version-specific implementation jars given to the
            // constructor. Both the copied instrumentation classes and the fallback resources come
            // from this jar.
            return "akka-stream-spi.jar";
        }

        public Version getAkkaVersion() {
            return akkaVersion;
        }

        public Version getScalaVersion() {
            return scalaVersion;
        }

        /**
         * Select the instrumentation data for the given Akka Stream and Scala versions.
         *
         * @return the instrumentation data, or null if the versions are not supported
         */
        public static AkkaStreamInstrumenterData selectFor(Version akkaVersion, Version scalaVersion) {
            AkkaStreamInstrumenterData res = null;
            String[] jars = null;
            // Example: Akka at or above AKKA_25_VERSION with a Scala 2.12 release selects the 212
            // jar, and with a 2.13 release the 213 jar. Scala at or above SCALA_2_14, Scala below
            // SCALA_2_12, or Akka below AKKA_25_VERSION leaves jars null.
            if (akkaVersion.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    jars = new String[]{"akka-stream-212-spi-impl.jar"};
                } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    jars = new String[]{"akka-stream-213-spi-impl.jar"};
                }
            }

            if (jars != null) {
                res = new AkkaStreamInstrumenterData(jars, akkaVersion, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka Streams version " + akkaVersion + " for Scala " + scalaVersion + ". Not instrumenting the Akka Streams classes!");
            }

            return res;
        }

        // add our resources to the resources seen by the class transformations
        private final Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));

        /**
         * Leaves each transformation unchanged and only widens the resources it sees.
         * resourcesForSPI is layered behind the given resources through fallbackTo.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }
}

/*
 * Decides once per filter whether to instrument Alpakka Kafka and, if so, builds the transformers.
 * The filter is registered for class names under akka/kafka/ and akka/stream/. On its first
 * successful run it checks for a marker class and method, reads the Alpakka Kafka version, and
 * selects data describing which SPI implementation jars match the Scala version. It then injects
 * helper classes into the resources and applies the three transformer adders. Each resulting
 * transformer is wrapped so that class lookups fall back to the SPI jar. The volatile hasDecided
 * flag makes any later call return the empty list.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.Transformation;
import cinnamon.agent.core.util.AgentBuilder.Transformer;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.ManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static cinnamon.agent.core.CoreAgent.getLog;
import static cinnamon.agent.core.util.AgentBuilder.EMPTY_TRANSFORMER_LIST;

/**
 * Main instrumenter class, creates the data and chooses the appropriate transformer class
 */
public final class AlpakkaKafkaInstrumenter {
    /**
     * Tag used to label the module when its version is registered.
     */
    private static final String MODULE_TAG = "alpakka-kafka";

    /**
     * Display name of the module, used in log messages.
     */
    public static final String MODULE_NAME = "Alpakka Kafka";

    // main adder
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith(Arrays.asList("akka/kafka/", "akka/stream/"),
                    new AlpakkaKafkaTransformerFilter("akka/kafka/internal/BaseSingleSourceLogic",
                            ConsumerStageInstrumenter.BaseSingleSourceLogic.cnmPush,
                            Arrays.asList(MaterializerInstrumenter.instance,
                                    ConsumerStageInstrumenter.instance,
                                    ProducerStageInstrumenter.instance)));

    /**
     * Holds the one-time decision; checkClass and checkMethod name the bytecode whose presence
     * gates instrumentation.
     */
    public static final class AlpakkaKafkaTransformerFilter implements TransformerFilter {
        private static final Logger LOG = getLog(AlpakkaKafkaTransformerFilter.class.getSimpleName());

        /**
         * Set after the first full decision, including failures, so only that first call can
         * return transformers.
         */
        private volatile boolean hasDecided = false;
        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders;
        /**
         * Manifest lookup used as a second source of the Alpakka Kafka version.
         */
        private final ManifestInfo akkaManifestInfo = new ManifestInfo("com.typesafe.akka");

        public AlpakkaKafkaTransformerFilter(final String checkClass, final String checkMethod,
                                             final List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        /**
         * Tries the "current" value read from the akka/kafka/Version$ class first; if that yields
         * nothing, it falls back to the akka-stream-kafka entry found through the manifest info.
         */
        private Optional<Version> getAlpakkaKafkaVersion(final Resources resources) {
            Optional<Version> version =
                    new VersionReader("akka/kafka/Version$.class", "current").readFrom(resources);

            return version.isPresent() ? version : akkaManifestInfo.getVersion("akka-stream-kafka");
        }

        /**
         * Returns the transformer mappings on the first decisive call and EMPTY_TRANSFORMER_LIST
         * afterwards, whatever typeName is passed.
         */
        @Override
        public List<Mapping<TransformerMatcher>> filter(final Resources resources,
                                                        final String typeName)
        {
            List<Mapping<TransformerMatcher>> transformerMatchers = EMPTY_TRANSFORMER_LIST;

            if (hasDecided) {
                return transformerMatchers;
            }

            try {
                // If the marker method is not found, transformerMatchers stays empty and the
                // filter is still marked as decided.
                if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
                    Optional<Version> maybeAlpakkaKafkaVersion = getAlpakkaKafkaVersion(resources);

                    if (!maybeAlpakkaKafkaVersion.isPresent()) {
                        LOG.warn("Could not find Alpakka Kafka version. Not instrumenting!");
                        // This path returns before hasDecided is set, so a later call runs the
                        // check again.
                        return EMPTY_TRANSFORMER_LIST;
                    }

                    Version alpakkaKafkaVersion = maybeAlpakkaKafkaVersion.get();
                    Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);

                    // The version is registered before support is checked, so an unsupported
                    // combination is still recorded.
                    CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, alpakkaKafkaVersion);
                    TransformerBuilder transformerBuilder = new TransformerBuilder.Default();

                    // Null means the Alpakka Kafka and Scala version pair is unsupported;
                    // selectFor has already logged a warning.
                    AlpakkaKafkaInstrumenterData data = AlpakkaKafkaInstrumenterData.selectFor(alpakkaKafkaVersion, scalaVersion);
                    if (data != null) {
                        LOG.debug("Using " + data);
                        // Helper classes are injected before any adder runs, so rewritten code can
                        // refer to them.
                        addAlpakkaKafkaInstrumentationClasses(resources, data);
                        for (TransformerAdder<AlpakkaKafkaInstrumenterData> transformerAdder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
                            // Each adder receives the builder returned by the previous one, so
                            // transformations accumulate in list order.
                            transformerBuilder = transformerAdder.addTransformers(transformerBuilder, data);
                        }

                        // Let every transformer resolve classes from the SPI jar as a fallback
                        transformerMatchers = transformerBuilder.getTransformers().stream()
                                .map(m -> new Mapping<>(
                                        m.name,
                                        m.value.copy(data.resourceTransformer.andThen(m.value.getTransformer()))))
                                .collect(Collectors.toList());
                    } else {
                        // Returns what the builder holds without any adder applied.
                        transformerMatchers = transformerBuilder.getTransformers();
                    }
                }
            } catch (Exception e) {
                // Any exception leaves the mappings as they were before the failure, and
                // hasDecided is still set below, so setup is not retried.
                LOG.warn("Failed to set up Alpakka Kafka instrumentation. Not instrumenting classes!", e);
            }

            hasDecided = true;
            return transformerMatchers;
        }
    }

    /**
     * Classes copied from the SPI jar into the application resources before transformation,
     * including a nested exception class.
     */
    private static final String[] alpakkaKafkaInstrumentationClasses = new String[]{
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation$DisabledException",
            "cinnamon/instrument/alpakka/kafka/EmptyAlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/NoAlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaEnsemble",
    };

    /**
     * Reads each class file from the SPI jar named by data and registers it under its internal
     * name, for example the AlpakkaKafkaInstrumentation class from
     * AlpakkaKafkaInstrumentation.class.
     */
    private static void addAlpakkaKafkaInstrumentationClasses(final Resources resources,
                                                             final AlpakkaKafkaInstrumenterData data) {

        for (String klass : alpakkaKafkaInstrumentationClasses) {
            resources.addClass(
                    klass,
                    JarJar.getResourceAsBytes(data.getSPIJarName(), klass + ".class"));
        }
    }

    /**
     * Version-specific data handed to every adder; the superclass loads class bytes from the
     * vendored implementation jar chosen in selectFor.
     */
    public static final class AlpakkaKafkaInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = getLog(AlpakkaKafkaInstrumenterData.class.getSimpleName());

        private final Version alpakkaKafkaVersion;
        private final Version scalaVersion;

        public AlpakkaKafkaInstrumenterData(final String[] jarName,
                                            final Version alpakkaKafkaVersion,
                                            final Version scalaVersion) {
            super(jarName);
            this.alpakkaKafkaVersion = alpakkaKafkaVersion;
            this.scalaVersion = scalaVersion;
        }

        /**
         * Always the same jar name, whichever implementation jar was chosen; the injected classes
         * and the fallback resources come from it.
         */
        public String getSPIJarName() {
            return "alpakka-kafka-spi.jar";
        }

        public Version getAlpakkaKafkaVersion() {
            return alpakkaKafkaVersion;
        }

        public Version getScalaVersion() {
            return scalaVersion;
        }

        /**
         * Supports Alpakka Kafka 1.1 or newer on Scala 2.12 or 2.13. For example, 2.0 with Scala
         * 2.13.x takes the 213 jar, and 2.0 with Scala 2.12.x takes the 212 jar. Version 1.0, or
         * Scala 2.11 or 2.14, leaves vendoredJars null and returns null.
         */
        public static AlpakkaKafkaInstrumenterData selectFor(
                final Version alpakkaVersion,
                final Version scalaVersion) {

            AlpakkaKafkaInstrumenterData data = null;
            String[] vendoredJars = null;

            if (alpakkaVersion.compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_11x) >= 0
                    && scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {

                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    vendoredJars = new String[]{"alpakka-kafka-212-spi-impl.jar"};
                } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    vendoredJars = new String[]{"alpakka-kafka-213-spi-impl.jar"};
                }
            }

            if (vendoredJars != null) {
                data = new AlpakkaKafkaInstrumenterData(vendoredJars, alpakkaVersion, scalaVersion);
            } else {
                LOG.warn("Unsupported Alpakka Kafka version " + alpakkaVersion + " for Scala " + scalaVersion + ". Not instrumenting the Alpakka Kafka classes!");
            }

            return data;
        }

        /**
         * Field initializers run after the super constructor, and getSPIJarName returns a
         * constant, so this works during construction.
         */
        private final Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Leaves the transformation unchanged and only widens class resolution: lookups that the
         * given resources cannot satisfy go to the SPI jar.
         */
        public Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public Transformation transform(String typeName, Transformation transformation) {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }
}

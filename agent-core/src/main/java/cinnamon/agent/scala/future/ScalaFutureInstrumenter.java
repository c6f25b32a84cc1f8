/*
 * Decides once whether Scala Future instrumentation applies and, if it does, builds the
 * transformers for it. The filter is registered for class names starting with "scala/". On a call
 * it checks that instrumentation is wanted and reads the Scala version. It then picks per-version
 * data, copies helper classes from the SPI jar into the resources, and runs the Try and Promise
 * transformer adders through one shared builder. Each resulting transformer is wrapped so resource
 * lookups also reach the SPI jar. After the first call, whatever its outcome, the filter returns
 * the empty list.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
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
import java.util.stream.Collectors;

public final class ScalaFutureInstrumenter {

    public static final TransformerFilterAdder instance =
            builder -> {
                String checkClass = "scala/concurrent/impl/Promise$";
                // A JVM method descriptor: a method with no arguments that returns boolean, looked
                // up on checkClass by InstrumentationChecker.
                String checkMethod = "cnmHasInstrumentation()Z";
                List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders =
                        Arrays.asList(TryInstrumenter.instance, PromiseInstrumenter.instance);
                return builder.filterStartsWith("scala/", new ScalaFutureTransformerFilter(checkClass, checkMethod, transformerAdders));
            };

    public static final class ScalaFutureTransformerFilter implements AgentBuilder.TransformerFilter {

        private final static Logger LOG =
                CoreAgent.getLog(ScalaFutureTransformerFilter.class.getSimpleName());

        private final String checkClass;

        private final String checkMethod;

        private final List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders;

        /**
         * Volatile so that once one thread sets the flag, other threads calling filter see it.
         */
        private volatile boolean hasDecided = false;

        public ScalaFutureTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {

            // Make sure we don't run twice
            if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;

            // And do the actual work
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            // Any exception here is logged and leaves transformers as the empty list, because
            // transformers is only reassigned after all setup steps have succeeded.
            try {
                if (InstrumentationChecker.shouldInstrument("Scala Future", checkClass, checkMethod, resources, LOG)) {

                    Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
                    CoreAgent.addModuleVersionAndLog("Scala Futures", "scala_future", scalaVersion);

                    AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();

                    // Null means the Scala version is unsupported; selectFor has already logged a
                    // warning in that case.
                    ScalaFutureInstrumenterData data = ScalaFutureInstrumenterData.selectFor(scalaVersion);
                    if (data != null) {
                        LOG.debug("Using " + data);

                        // Add all Scala SPI classes
                        addScalaFutureInstrumentationClasses(resources, data);

                        // Add the actual instrumentation
                        for (TransformerAdder<ScalaFutureInstrumenterData> transformerAdder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
                            // Reassigned because an adder returns the builder to continue with.
                            transformerBuilder = transformerAdder.addTransformers(transformerBuilder, data);
                        }

                        // Prepend the SPI resource transformer to all
                        transformers = transformerBuilder.getTransformers()
                                .stream()
                                .map(m -> new AgentBuilder.Mapping<>(m.name, m.value.copy(data.resourceTransformer.andThen(m.value.getTransformer()))))
                                .collect(Collectors.toList());

                    } else {
                        // No adders ran, so this is whatever a fresh default builder holds.
                        transformers = transformerBuilder.getTransformers();
                    }
                }
            } catch (Exception e) {
                LOG.warn("Failed to set up Scala Future instrumentation. Not instrumenting classes!", e);
            }

            // Set after failures and unsupported versions too, so setup is attempted only once.
            hasDecided = true;

            return transformers;
        }

    }

    /**
     * Loads class bytes from the version-specific implementation jar and keeps the Scala version
     * it was chosen for. It also supplies resourceTransformer, which every built transformer is
     * prefixed with.
     */
    public static final class ScalaFutureInstrumenterData extends ClassBytesLoader {
        private final static Logger LOG = CoreAgent.getLog(ScalaFutureInstrumenterData.class.getSimpleName());

        private final Version scalaVersion;

        public ScalaFutureInstrumenterData(String[] jarNames, Version scalaVersion) {
            super(jarNames);
            this.scalaVersion = scalaVersion;
        }

        public String getSPIJarName() {
            return "scala-future-spi.jar";
        }

        public Version getScalaVersion() {
            return scalaVersion;
        }

        public static ScalaFutureInstrumenterData selectFor(Version scalaVersion) {

            ScalaFutureInstrumenterData futureInstrumenterData = null;

            String[] jarNames = null;

            // A version at or above SCALA_2_12 and below SCALA_2_13 gets the 2.12 jar. One at or
            // above SCALA_2_13 and below SCALA_2_14 gets the 2.13 jar. Anything below SCALA_2_12,
            // or at or above SCALA_2_14, leaves jarNames null.
            if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {

                // Scala versions >= 2.12.x and < 2.13.x
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    jarNames = new String[] { "scala212x-future-spi-impl.jar" };

                // Scala versions >= 2.13.x and < 2.14.x
                } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    jarNames = new String[]{"scala213x-future-spi-impl.jar"};
                }
            }

            if (jarNames != null) {
                futureInstrumenterData = new ScalaFutureInstrumenterData(jarNames, scalaVersion);
            } else {
                LOG.warn("Unsupported Scala version " + scalaVersion + ". Not instrumenting the Scala Future classes!");
            }

            return futureInstrumenterData;
        }

        /**
         * Built during construction; it reads the SPI jar, which is the same for every Scala
         * version, unlike the jars passed to super.
         */
        private final Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));

        // Leaves the transformation as is, but lets resource lookups fall back to the SPI jar
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation)
                    throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                // The qualified this picks the enclosing data instance's SPI resources rather than
                // a member of the anonymous transformer.
                return resources.fallbackTo(ScalaFutureInstrumenterData.this.resourcesForSPI);
            }
        };

    }

    /**
     * Reads each listed class from the common SPI jar, whatever the Scala version, and registers
     * its bytes under its internal name. filter calls this before building transformers, so the
     * instrumented code can resolve these classes.
     */
    private static void addScalaFutureInstrumentationClasses(Resources resources, ScalaFutureInstrumenterData instrumenterData) {
        for (String clsName : scalaFutureInstrumentationClasses) {
            byte[] classData = JarJar.getResourceAsBytes(instrumenterData.getSPIJarName(), clsName + ".class");
            resources.addClass(clsName, classData);
        }
    }

    /**
     * Internal slash-separated names, with nested classes written using $; ".class" is appended
     * when each one is read.
     */
    private final static String[] scalaFutureInstrumentationClasses = new String[]{
            "cinnamon/instrument/java/future/InitializeJavaFutureInstrumentation",

            "cinnamon/instrument/scala/future/ScalaFutureMetadata",
            "cinnamon/instrument/scala/future/ScalaFutureMetadata$ForPromise",
            "cinnamon/instrument/scala/future/ScalaFutureMetadata$ForDefaultPromise",

            "cinnamon/instrument/scala/future/ScalaFutureInstrumentation",
            "cinnamon/instrument/scala/future/ScalaFutureInstrumentation$DisabledException",

            "cinnamon/instrument/scala/future/EmptyScalaFutureInstrumentation",
            "cinnamon/instrument/scala/future/NoScalaFutureInstrumentation",

            "cinnamon/instrument/scala/future/ScalaFutureEnsemble",
            "cinnamon/instrument/scala/future/ScalaFutureEnsemble$MultiScalaFutureMetadata"
    };
}

/*
 * Hooks the agent's OpenTracing SPI into a Jaeger tracer for classes under
 * io/jaegertracing/internal/. On the first such class, the filter reads the Jaeger version from
 * jaeger.properties, picks instrumenter data for it and copies the ExtendedTracerSPI classes from
 * the SPI jar into the class resources. It then lets each TransformerAdder, here the span builder
 * one, register transformers, each preceded by the data's resource transformer. Every later call
 * returns the empty transformer list.
 */
package cinnamon.agent.jaeger;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Instruments a Jaeger tracer for an open tracing SPI.
 */
public class JaegerInstrumenter {
    public static final Version MIN_JAEGER_VERSION = new Version("0.32.0");

    /**
     * Every class name starting with this prefix is routed through one shared filter instance, so
     * its decision state spans all Jaeger classes.
     */
    public static final TransformerFilterAdder instance = (transformerBuilder) ->
            transformerBuilder.filterStartsWith(
                    "io/jaegertracing/internal/",
                    new JaegerTransformerFilter(
                            Collections.singletonList(JaegerSpanBuilderInstrumenter.instance),
                            Arrays.asList(
                                    "cinnamon/instrument/opentracing/ExtendedTracerSPI",
                                    "cinnamon/instrument/opentracing/ExtendedTracerSPI$Interceptor"
                            )
                    )
            );

    public static class JaegerTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(JaegerTransformerFilter.class.getSimpleName());

        private final List<TransformerAdder<JaegerInstrumenterData>> transformerAdders;
        private final List<String> instrumentationClasses;

        private boolean hasDecided = false;

        public JaegerTransformerFilter(List<TransformerAdder<JaegerInstrumenterData>> transformerAdders, List<String> instrumentationClasses) {
            this.transformerAdders = transformerAdders;
            this.instrumentationClasses = instrumentationClasses;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> result = AgentBuilder.EMPTY_TRANSFORMER_LIST;

            // Once decided, no further Jaeger class gets transformers from this filter.
            if (hasDecided) {
                return result;
            }

            try {
                AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();

                // This is null when the version can't be read; selectFor then returns null and the
                // else branch runs.
                Version jaegerVersion = getJaegerVersion(resources);
                LOG.info("Jaeger Tracer version detected: " + jaegerVersion);
                JaegerInstrumenterData d = JaegerInstrumenterData.selectFor(jaegerVersion);
                if (d != null) {
                    LOG.debug("Using " + d);

                    // add SPI implementation classes from the SPI jar to the resources
                    for (String clsName : instrumentationClasses) {
                        // Each name gets ".class" appended, so
                        // cinnamon/instrument/opentracing/ExtendedTracerSPI becomes
                        // cinnamon/instrument/opentracing/ExtendedTracerSPI.class, read from the
                        // jar named by getSPIJarName.
                        resources.addClass(clsName, JarJar.getResourceAsBytes(d.getSPIJarName(), clsName + ".class"));
                    }

                    // now let's apply our transformers
                    for(TransformerAdder<JaegerInstrumenterData> adder : transformerAdders) {
                        LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                        // Each adder receives the builder returned by the previous one, so
                        // transformers accumulate in list order.
                        transformerBuilder = adder.addTransformers(transformerBuilder, d);
                    }

                    // chain the resource transformer in front of each gathered transformer
                    result = transformerBuilder.getTransformers().stream().map(t ->
                            new AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>(
                                    t.name,
                                    t.value.copy(d.resourceTransformer.andThen(t.value.getTransformer()))
                            )
                    ).collect(Collectors.toList());
                } else {
                    // we don't know what to do with this version? Then return all the transformers gathered so far.
                    result = transformerBuilder.getTransformers();
                }
            } catch (Exception e) {
                // Any exception leaves result as the empty list, since it is only reassigned at
                // the end of each branch, and hasDecided is still set so the setup is not retried.
                LOG.warn("Failed to set up Jaeger trace instrumentation. Not instrumenting the Jaeger trace related classes!", e);
            }

            // decide only once
            hasDecided = true;

            return result;
        }

        /**
         * Reads the Jaeger version from the jaeger.properties resource next to the JaegerTracer class.
         *
         * @return  The version used by Jaeger. Might return <code>null</code>, if it could not be read.
         */
        private static Version getJaegerVersion(Resources resources) {
            // Loading JaegerTracer through Class.forName, in the application's class loader,
            // happens while a Jaeger class is being transformed. A missing resource or property
            // ends in the catch and yields null.
            try (InputStream in = Class.forName("io.jaegertracing.internal.JaegerTracer", true, resources.getClassLoader()).getResourceAsStream("jaeger.properties")) {
                Properties props = new Properties();
                props.load(in);
                String version = props.getProperty("jaeger.version");
                // For example, "0.32.0" gives major 0, minor 32 and patch 0.
                return new Version(version);
            } catch (Exception e) {
                LOG.warn("Cannot read jaeger.properties!", e);
                return null;
            }
        }
    }

    public static final class JaegerInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(JaegerInstrumenterData.class.getSimpleName());

        public JaegerInstrumenterData(String[] jarNames) {
            super(jarNames);
        }

        /**
         * Returns null for a null version or one below 0.32.0. Since MIN_JAEGER_VERSION has no
         * rest part, isAtLeast never throws here. For example, 0.31.5 fails, 0.32.0-RC1 passes
         * because its numbers reach 0.32.0 whatever the rest, and 1.0.0 passes on the major.
         */
        public static JaegerInstrumenterData selectFor(Version jaegerVersion) {
            if (jaegerVersion != null && jaegerVersion.isAtLeast(MIN_JAEGER_VERSION)) {
                final String[] targetJars = {
                        "jaeger-trace-spi-impl.jar"
                };

                return new JaegerInstrumenterData(targetJars);
            } else {
                return null;
            }
        }

        // passes transformations and resources through unchanged
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources previousResources) {
                return previousResources;
            }
        };

        /**
         * The same name is returned for every selected version; the filter uses it as the source
         * of the instrumentation class bytes.
         */
        public String getSPIJarName() {
            return "open-tracing-spi.jar";
        }
    }
}

/*
 * Sets up instrumentation of Play's Akka HTTP server and its route handler definitions, triggered
 * by the first class under "play/" that the agent sees. The filter checks that AkkaHttpServer and
 * its executeHandler$$original method are present, reads the Play version from the PlayVersion$
 * object and records it. It then lets PlayInstrumenterData pick the jars before each adder adds
 * transformers to a fresh builder. A volatile flag turns later calls into no-ops once a decision
 * is made.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.play.api.routing.HandlerDefInstrumenter;
import cinnamon.agent.play.core.server.AkkaHttpServerInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class PlayInstrumenter {
    private static final String MODULE_NAME = "Play";
    private static final String MODULE_TAG = "play";
    private static final String FILTER_PREFIX = "play/";

    private static final String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";
    private static final String EXECUTE_HANDLER_ORIGINAL_METHOD = "executeHandler$$original(Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";

    /**
     * The two adders run in list order, the server instrumenter first and then the handler
     * definition one, each receiving the builder returned by the previous adder.
     */
    public static final TransformerFilterAdder instance =
        (builder) -> builder.filterStartsWith(
            FILTER_PREFIX,
            new AkkaHttpTransformerFilter(
                AKKA_HTTP_SERVER,
                EXECUTE_HANDLER_ORIGINAL_METHOD,
                Arrays.asList(
                    AkkaHttpServerInstrumenter.instance,
                    HandlerDefInstrumenter.instance
                )
            )
        );

    public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog();

        /**
         * Written only at the end of filter and never reset.
         */
        private volatile boolean hasDecided = false;
        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

        public AkkaHttpTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<PlayInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
            if (hasDecided) {
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;

            try {
                if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
                    Optional<Version> playVersion = getPlayVersion(resources);
                    // This return skips setting hasDecided, so the presence check and version read
                    // run again for the next class under the prefix.
                    if (!playVersion.isPresent()) {
                        LOG.warn("Could not find Play version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                    Version version = playVersion.get();

                    CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, version);
                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

                    // The Scala version is read from the same resources; a null result means the
                    // version pair is unsupported, which selectFor has already logged.
                    PlayInstrumenterData data = PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));
                    if (data != null) {
                        LOG.debug("Using " + data);
                        for (TransformerAdder<PlayInstrumenterData> adder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                            builder = adder.addTransformers(builder, data);
                        }
                    }
                    transformers = builder.getTransformers();
                }
            } catch (Exception e) {
                LOG.warn("Failed to set up Play HTTP instrumentation. Not instrumenting classes!", e);
            }

            hasDecided = true;
            return transformers;

        }

    }

    /**
     * Reads the "current" member of PlayVersion$.class from the given resources through
     * VersionReader; an I/O failure propagates to the caller.
     */
    public static Optional<Version> getPlayVersion(Resources resources) throws IOException {
        // "current" is a method on play.core.PlayVersion$ object
        VersionReader versionReader = new VersionReader("play/core/PlayVersion$.class", "current");
        return versionReader.readFrom(resources);
    }
}

/*
 * Sets up instrumentation of the Play AHC WS client when the agent first sees a class under
 * "play/". The registered filter checks that the client class and its instrumentation method are
 * present, then reads the version from the jar manifest or, failing that, from the jar file name.
 * It records that version as a module version and asks PlayInstrumenterData for the jars to use,
 * after which each listed adder adds its transformers to a fresh builder. A volatile flag makes
 * later calls return no transformers, whether the first call succeeded, found nothing to
 * instrument or failed.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.PlayManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.play.libs.ws.ahc.AhcWSClientInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayAhcWSInstrumenter {
    private static final String MODULE_NAME = "Play-AHC-WS";
    private static final String MODULE_TAG = "play-ahc-ws";
    private static final String FILTER_PREFIX = "play/";

    private static final String AHC_WS_CLIENT = "play/libs/ws/ahc/AhcWSClient";
    private static final String GET_INSTRUMENTATION_METHOD = "getInstrumentation()Lcinnamon/instrument/play/ws/PlayWSInstrumentation;";

    /**
     * Only classes whose internal name begins with FILTER_PREFIX reach the filter, and
     * AhcWSClientInstrumenter is the single adder.
     */
    public static final TransformerFilterAdder instance =
        (builder) -> builder.filterStartsWith(
            FILTER_PREFIX,
            new PlayAhcWSTransformerFilter(
                AHC_WS_CLIENT,
                GET_INSTRUMENTATION_METHOD,
                Collections.singletonList(AhcWSClientInstrumenter.instance))
        );

    public static final class PlayAhcWSTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog();

        /**
         * Set once a decision is made and never reset; being volatile, a write by one
         * class-loading thread is visible to the others.
         */
        private volatile boolean hasDecided = false;
        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

        public PlayAhcWSTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<PlayInstrumenterData>> transformerAdders) {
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

                    // A missing version is thrown rather than returned, so the catch below logs it
                    // and the flag is still set, which stops further attempts.
                    if (!playVersion.isPresent()) {
                        throw new IllegalStateException("Failed to determine Play-AHC-WS version");
                    }

                    Version version = playVersion.get();
                    CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, version);

                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    PlayInstrumenterData data = PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));

                    // When selectFor finds no jar set, no adder runs and the untouched builder's
                    // transformers are returned.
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
                LOG.warn("Failed to set up Play-AHC-WS instrumentation. Not instrumenting classes!", e);
            }

            // Reached after success, after a negative check and after an exception alike, so every
            // later call takes the early return above.
            hasDecided = true;

            return transformers;
        }

        /**
         * Greedy matching puts in group 1 the text between the last dash before ".jar" and ".jar"
         * itself, so "play-ahc-ws_2.13-2.8.8.jar" gives "2.8.8".
         */
        private static Pattern PLAY_AHC_WS_JAR_PATTERN = Pattern.compile("play-ahc-ws_.*-(.*)\\.jar");

        private Optional<Version> getPlayVersion(Resources resources) {
            // A manifest version takes precedence, and the jar name is consulted only when the
            // manifest gives none.
            Optional<Version> version = PlayManifestInfo.INSTANCE.getVersion(MODULE_NAME);
            if (version.isPresent()) {
                LOG.debug(() -> "Using Play-AHC-WS jar manifest version: " + version.get());
                return version;
            }

            String resourcePath = resources.getResourcePath(AHC_WS_CLIENT + ".class");
            if (resourcePath != null) {
                Matcher versionMatcher = PLAY_AHC_WS_JAR_PATTERN.matcher(resourcePath);
                if (versionMatcher.find()) {
                    // group(0) is the whole matched jar name and is only logged; group(1) is the
                    // part parsed as the version.
                    LOG.debug("Using Play-AHC-WS jar name version: " + versionMatcher.group(0));
                    return Optional.of(new Version(versionMatcher.group(1)));
                }
            }

            LOG.warn("Couldn't detect Play-AHC-WS version.  Not instrumenting classes!");
            return Optional.empty();
        }
    }
}

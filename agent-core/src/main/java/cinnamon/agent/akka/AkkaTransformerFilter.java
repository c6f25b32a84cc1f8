/*
 * Decides once, for the classes under the prefixes it is registered for, whether an Akka module is
 * instrumented, and returns the class transformations AgentBuilder then registers.
 * InstrumentationChecker tests the check class and method first. The Akka version read from
 * akka/Version$ is turned into the module version, which, with the Scala version, selects the
 * AkkaInstrumenterData. Its SPI jar supplies the classes added to the resources, and its resource
 * transformer is put in front of every module transformer. Once decided, every later call returns
 * the empty list, so the mappings are registered only once.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Decides once for an Akka module: when its check class is in the application without its check
 * method, and the Akka and Scala versions are supported, the module's SPI classes are added and
 * its transformations returned, each seeing the module's SPI jar.
 */
public final class AkkaTransformerFilter implements AgentBuilder.TransformerFilter {
    private static final Logger LOG = CoreAgent.getLog(AkkaTransformerFilter.class.getSimpleName());

    private final String moduleName;
    private final String moduleTag;
    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<AkkaInstrumenterData>> transformerAdders;
    private final List<String> instrumentationClasses;
    /**
     * Volatile so that a decision made on one transforming thread is seen by the others. It is set
     * after success, unsupported versions or an exception, but not when the Akka version is
     * missing.
     */
    private volatile boolean hasDecided = false;

    public AkkaTransformerFilter(String moduleName, String moduleTag, String checkClass, String checkMethod,
                                 List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
                                 List<String> instrumentationClasses) {
        this.moduleName = moduleName;
        this.moduleTag = moduleTag;
        this.checkClass = checkClass;
        this.checkMethod = checkMethod;
        this.transformerAdders = transformerAdders;
        this.instrumentationClasses = instrumentationClasses;
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
        if (hasDecided) {
            return AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }
        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
        try {
            if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {
                Optional<Version> akkaVersion = AkkaInstrumenter.getAkkaVersion(resources);
                if (!akkaVersion.isPresent()) {
                    LOG.warn("Could not find the Akka version. Not instrumenting " + moduleName + "!");
                    // no decision yet: a later class checks again
                    return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                }
                // The module version is derived from the module tag and the Akka version, and it
                // is logged before the supported versions are checked.
                Version version = AkkaManifestInfo.INSTANCE.getVersion(moduleTag, akkaVersion.get());
                CoreAgent.addModuleVersionAndLog(moduleName, moduleTag, version);
                AkkaInstrumenterData data = AkkaInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));
                // Null means no data fits this pair of versions: the decision is still recorded
                // and nothing is registered.
                if (data != null) {
                    LOG.debug("Using " + data);
                    for (String className : instrumentationClasses) {
                        // Each SPI class is read from the data's SPI jar as name + ".class" and
                        // added before any transformer is built.
                        resources.addClass(className, JarJar.getResourceAsBytes(data.getSPIJarName(), className + ".class"));
                    }
                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    for (TransformerAdder<AkkaInstrumenterData> adder : transformerAdders) {
                        LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                        builder = adder.addTransformers(builder, data);
                    }
                    // With andThen, the resource transformer's resources are handed on to the
                    // module transformer, so it sees the SPI jar. The mapping keeps the target
                    // class name.
                    transformers = builder.getTransformers().stream().map(t -> new AgentBuilder.Mapping<>(
                            t.name, t.value.copy(data.resourceTransformer.andThen(t.value.getTransformer()))))
                            .collect(Collectors.toList());
                }
            }
        } catch (Exception e) {
            // Transformers is assigned only at the last step, so any failure returns the empty
            // list, and the module is not tried again.
            LOG.warn("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
        }
        hasDecided = true;
        return transformers;
    }
}

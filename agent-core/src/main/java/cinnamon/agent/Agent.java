/*
 * Serves as the JVM agent entry class: premain, agentmain and main each build a new Agent and hand
 * it to CoreAgent, which calls back through the AgentDelegate methods. The delegate supplies the
 * instrumenters, each a shared static instance covering one library area, and the version text
 * used in the greeting. Only premain records the "agent" module version before handing over;
 * agentmain goes straight to the same CoreAgent.premain routine.
 */
package cinnamon.agent;

import cinnamon.agent.akka.actor.AkkaActorInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterInstrumenter2;
import cinnamon.agent.akka.cluster.sharding.AkkaClusterShardingInstrumenter;
import cinnamon.agent.akka.cluster.sharding.typed.AkkaClusterShardingTypedInstrumenter;
import cinnamon.agent.akka.cluster.tools.AkkaClusterToolsInstrumenter;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.persistence.AkkaPersistenceInstrumenter;
import cinnamon.agent.akka.persistence.typed.AkkaPersistenceTypedInstrumenter;
import cinnamon.agent.akka.remote.AkkaRemoteInstrumenter;
import cinnamon.agent.akka.sbr.AkkaSplitBrainResolverInstrumenter;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter;
import cinnamon.agent.akka.typed.actor.AkkaActorTypedInstrumenter;
import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter;
import cinnamon.agent.cinnamon.CinnamonInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.datadog.DatadogInstrumenter;
import cinnamon.agent.jaeger.JaegerInstrumenter;
import cinnamon.agent.java.future.JavaFutureInstrumenter;
import cinnamon.agent.lagom.LagomProjectionInstrumenter;
import cinnamon.agent.play.PlayAhcWSInstrumenter;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.agent.scala.future.ScalaFutureInstrumenter;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

/**
 * The Cinnamon Agent.
 */
public class Agent implements AgentDelegate {
    /**
     * Standard entry point for an agent loaded at JVM start; it registers the "agent" module
     * version with CoreAgent before the shared start-up runs, not after.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        CoreAgent.addModuleVersion("agent", Version.current);
        CoreAgent.premain(agentArgs, inst, new Agent());
    }

    /**
     * Entry point for attaching to an already running JVM; it reuses CoreAgent.premain but, unlike
     * premain, registers no module version.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        CoreAgent.premain(agentArgs, inst, new Agent());
    }

    /**
     * Runs when the agent jar is executed as a program; the arguments and a new delegate go to
     * CoreAgent.main.
     */
    public static void main(String[] args) {
        CoreAgent.main(args, new Agent());
    }

    /**
     * Private, so instances come only from the three static entry points above.
     */
    private Agent() { }

    @Override
    public List<TransformerFilterAdder> getTransformerFilterAdders() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries; a new
        // instrumenter is added by extending this call.
        return Arrays.asList(
            JavaFutureInstrumenter.instance,
            ScalaInstrumenter.instance,
            ScalaFutureInstrumenter.instance,
            AkkaActorInstrumenter.instance,
            AkkaActorTypedInstrumenter.instance,
            AkkaPersistenceInstrumenter.instance,
            AkkaPersistenceTypedInstrumenter.instance,
            AkkaRemoteInstrumenter.instance,
            AkkaClusterInstrumenter.instance,
            AkkaClusterShardingInstrumenter.instance,
            AkkaClusterShardingTypedInstrumenter.instance,
            AkkaClusterToolsInstrumenter.instance,
            AkkaSplitBrainResolverInstrumenter.instance,
            AkkaClusterInstrumenter2.instance,
            AkkaStreamInstrumenter.instance,
            AlpakkaKafkaInstrumenter.instance,
            AkkaHttpInstrumenter.instance,
            CinnamonInstrumenter.instance,
            PlayInstrumenter.instance,
            PlayAhcWSInstrumenter.instance,
            LagomProjectionInstrumenter.instance,
            DatadogInstrumenter.instance,
            JaegerInstrumenter.instance);
    }

    @Override
    public String infoGreetingMessage() {
        // Built from Version.current, the same constant premain registers as the agent module
        // version.
        return "Agent version " + Version.current;
    }
}

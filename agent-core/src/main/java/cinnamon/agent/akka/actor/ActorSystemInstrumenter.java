package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Gives ExtendedActorSystem the Play WS instrumentation var that the Play WS templates use, and
 * the Akka module's check method.
 */
public class ActorSystemInstrumenter {
    private static final String EXTENDED_ACTOR_SYSTEM = "akka/actor/ExtendedActorSystem";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(EXTENDED_ACTOR_SYSTEM,
                    Helpers.addScalaVars(data, EXTENDED_ACTOR_SYSTEM, "playWSInstrumentation", Helpers.OBJECT_TYPE)
                            .andThen(Helpers.addMethod(data, EXTENDED_ACTOR_SYSTEM, "hasInstrumentation()Z")));
}

/*
 * Adds ask-pattern hooks to Akka versions that lack them, up to 2.5.31 and from 2.6 through 2.6.5,
 * while other versions pass through unchanged. For those versions it swaps the internalAsk method
 * of AskableActorRef and ExplicitlyAskableActorRef for a version-specific one, redirects a
 * Promise.tryComplete call in the PromiseActorRef companion to a static interceptor, and adds ask,
 * onComplete and onTimeout to PromiseActorRef while replacing its $bang. All rewrites are chained
 * on one builder in that order.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.AnyVal;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class AskPatternAdapter {
    private static final Logger LOG = CoreAgent.getLog(AskPatternAdapter.class.getSimpleName());

    /** Uncategorized internal types */
    public static final String PROMISE_ACTOR_REF = "akka/pattern/PromiseActorRef";
    /**
     * The trailing $ names the Scala companion object class, whose code OnTimeoutAdder21x
     * rewrites.
     */
    public static final String PROMISE_ACTOR_REF_OBJ = "akka/pattern/PromiseActorRef$";

    /**
     * Last 2.5 release that still needs the adapter; the comparison is strict, so 2.5.31 itself is
     * adapted.
     */
    private static final Version AKKA_25_OLD_SPI = new Version("2.5.31");
    /**
     * Last 2.6 release that needs the adapter; 2.6.5 is adapted, and anything newer, 2.7 included,
     * is skipped.
     */
    private static final Version AKKA_26_OLD_SPI = new Version("2.6.5");

    public static final TransformerAdder<AkkaInstrumenterData> instance =
        (builder, data) -> {
            // the adapter is needed up to Akka 2.5.31, and for Akka 2.6 versions up to 2.6.5
            Version version = data.getVersion();
            // Skips versions above 2.5.31 that are either below 2.6 or above 2.6.5. Example:
            // 2.5.32 is skipped, 2.6.0 and 2.6.3 get the adapter, and 2.6.6 is skipped.
            if ((version.compareTo(AKKA_25_OLD_SPI) > 0 && (version.compareTo(AKKA_26_OLD_SPI) > 0 || version.compareTo(AkkaVersions.AKKA_26_VERSION) < 0))) {
                LOG.debug(() -> "Skipping AskPattern adapter because necessary changes are already included in Akka " + version);
                return builder;
            } else {
                LOG.debug(() -> "Adding AskPattern adapter required for the AskPattern instrumentation for Akka " + version);

                Version scalaVersion = data.getScalaVersion();
                // select has a single branch and returns OnTimeoutAdder21x for every version.
                OnTimeoutAdder adder = OnTimeoutAdder.select(data);
                // Example: Akka 2.5.19 is below 2.5.21 and takes "internalAsk2520"; 2.5.25 and
                // 2.6.x take "internalAsk". The choice changes only the replacement method, never
                // the one being replaced.
                String askMethod = version.isAtLeast(AkkaVersions.AKKA_2521_VERSION)
                        ? "internalAsk"
                        : "internalAsk2520";

                // Both wrappers are built for the running Scala version; getImplementationName and
                // getMethod supply the class and method names the rewrites below target.
                AnyVal askableRef = new AnyVal(scalaVersion, "akka/pattern/AskableActorRef");
                AnyVal explicitAskableRef = new AnyVal(scalaVersion, "akka/pattern/ExplicitlyAskableActorRef");

                // The two replacements differ only in the second parameter, an Object message for
                // AskableActorRef and a scala.Function1 for ExplicitlyAskableActorRef.
                return builder
                    // replace AskableActorRef.internalAsk with the version-specific implementation
                    .transform(askableRef.getImplementationName(),
                        Helpers.replaceMethod(data,
                            askableRef.getMethod("internalAsk", "Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;Lakka/actor/ActorRef;", "Lscala/concurrent/Future;"),
                            askableRef.getImplementationName(),
                            askableRef.getMethod(askMethod, "Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;Lakka/actor/ActorRef;", "Lscala/concurrent/Future;"))
                    )
                    // replace ExplicitlyAskableActorRef.internalAsk with the version-specific implementation
                    .transform(explicitAskableRef.getImplementationName(),
                        Helpers.replaceMethod(data,
                            explicitAskableRef.getMethod("internalAsk", "Lakka/actor/ActorRef;Lscala/Function1;Lakka/util/Timeout;Lakka/actor/ActorRef;", "Lscala/concurrent/Future;"),
                            explicitAskableRef.getImplementationName(),
                            explicitAskableRef.getMethod(askMethod, "Lakka/actor/ActorRef;Lscala/Function1;Lakka/util/Timeout;Lakka/actor/ActorRef;", "Lscala/concurrent/Future;"))
                    )
                    // add interceptors for the ask timeout events
                    .transform(adder::apply)

                    // add ask, onComplete and onTimeout to PromiseActorRef and replace its $bang
                    .transform(PROMISE_ACTOR_REF, (
                        Helpers.addMethods(data,
                            "ask(Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;",
                            "onComplete(Ljava/lang/Object;Z)V",
                            "onTimeout(Lakka/util/Timeout;)V")
                        .andThen(Helpers.replaceMethod(data, "$bang(Ljava/lang/Object;Lakka/actor/ActorRef;)V")))
                    );
            }
        };

    /**
     * Fields declared in this interface, such as PROMISE_ACTOR_REF_INTERCEPTORS, are implicitly
     * public static final and visible to implementations.
     */
    private interface OnTimeoutAdder {
        static OnTimeoutAdder select(AkkaInstrumenterData data) {
            return new OnTimeoutAdder21x(data);
        }

        String PROMISE_ACTOR_REF_INTERCEPTORS = "cinnamon/instrument/akka/pattern/PromiseActorRefInterceptors";

        AgentBuilder.TransformerBuilder apply(AgentBuilder.TransformerBuilder b);
    }

    /**
     * Keeps data so the redirect and the added interceptor class come from the same SPI jars as
     * the other rewrites.
     */
    private static class OnTimeoutAdder21x implements OnTimeoutAdder {
        final AkkaInstrumenterData data;

        public OnTimeoutAdder21x(AkkaInstrumenterData data) {
            this.data = data;
        }

        @Override
        public AgentBuilder.TransformerBuilder apply(AgentBuilder.TransformerBuilder b) {
            // Inside PromiseActorRef$.$anonfun$apply$1 the call to Promise.tryComplete goes to the
            // static PromiseActorRefInterceptors.tryComplete instead. Slots 0, 2 and 5 line up
            // with the Promise, PromiseActorRef and Timeout parameters of that method's
            // descriptor, the same types as the interceptor's parameters after the Try. addClass
            // then adds the interceptor class itself, so the redirected call has a target.
            return b.transform(PROMISE_ACTOR_REF_OBJ,
                    Helpers.redirectCallStatically(data,
                            PROMISE_ACTOR_REF_OBJ, "$anonfun$apply$1(Lscala/concurrent/Promise;Lakka/actor/ActorRef;Lakka/pattern/PromiseActorRef;Lscala/Function1;Ljava/lang/Object;Lakka/util/Timeout;)V",
                            "scala/concurrent/Promise", "tryComplete(Lscala/util/Try;)Z",
                            new Helpers.VarInsn[]{
                                    Helpers.VarInsn.aload(0),
                                    Helpers.VarInsn.aload(2),
                                    Helpers.VarInsn.aload(5)},
                            PROMISE_ACTOR_REF_INTERCEPTORS,
                            "tryComplete(Lscala/util/Try;Lscala/concurrent/Promise;Lakka/pattern/PromiseActorRef;Lakka/util/Timeout;)Z")
                            .andThen(Helpers.addClass(data, PROMISE_ACTOR_REF_INTERCEPTORS))
                    );
        }
    }
}

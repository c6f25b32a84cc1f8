/*
 * Registers the Akka actor instrumentation as one filter on class names that start with "akka/",
 * the internal-name prefix of Akka classes. The filter bundles a module name and tag, the
 * ExtendedActorSystem class with the hasInstrumentation()Z method descriptor, the transformer
 * adders that rewrite Akka classes, and the names of helper classes the instrumentation provides.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;

public final class AkkaActorInstrumenter {

    /**
     * The adapters sit before the instrumenters they serve: for Akka below 2.6.15 MailboxesAdapter
     * adds the onDeadLetterMailboxEnqueue method that MailboxesInstrumenter wraps, and
     * AskPatternAdapter adds ask, onComplete and onTimeout to PromiseActorRef for the ask-pattern
     * instrumentation. Nested helper classes are listed under their internal names with $, such as
     * ActorInstrumentation$DataRegistry.
     */
    public static final TransformerFilterAdder instance =
            b -> b.filterStartsWith("akka/",
                new AkkaTransformerFilter(
                    "Akka Actor",
                    "akka-actor",
                    "akka/actor/ExtendedActorSystem",
                    "hasInstrumentation()Z",
                    Arrays.asList(
                        ActorRefInstrumenter.instance,
                        EnvelopeInstrumenter.instance,
                        ActorSystemInstrumenter.instance,
                        SystemMessageInstrumenter.instance,
                        ActorCellInstrumenter.instance,
                        FaultHandlingInstrumenter.instance,
                        StashInstrumenter.instance,
                        DispatcherInstrumenter.instance,
                        MailboxInstrumenter.instance,
                        MailboxesAdapter.instance,
                        MailboxesInstrumenter.instance,
                        MessageBufferInstrumenter.instance,
                        RoutedActorCellInstrumenter.instance,
                        LightArrayRevolverSchedulerInstrumenter.instance,
                        AskPatternAdapter.instance,
                        AskPatternInstrumenter.instance),
                    Arrays.asList(
                        // instrumentation-provided classes
                        "cinnamon/instrument/akka/ActorMetadata",
                        "cinnamon/instrument/akka/DispatcherMetadata",
                        "cinnamon/instrument/akka/ActorInstrumentation",
                        "cinnamon/instrument/akka/AskPatternActorInstrumentation",
                        "cinnamon/instrument/akka/ActorInstrumentation$DataRegistry",
                        "cinnamon/instrument/akka/DataRegistryImpl",
                        "cinnamon/instrument/akka/ActorInstrumentation$DisabledException",
                        "cinnamon/instrument/akka/EmptyActorInstrumentation",
                        "cinnamon/instrument/akka/NoActorInstrumentation",
                        "cinnamon/instrument/akka/UniqueAddress",
                        "cinnamon/instrument/akka/RemoteInstrumentation",
                        "cinnamon/instrument/akka/EmptyRemoteInstrumentation",
                        "cinnamon/instrument/akka/Ensemble",
                        "cinnamon/instrument/akka/Ensemble$MultiActorMetadata",
                        "cinnamon/instrument/akka/Ensemble$MultiDispatcherMetadata",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerInstrumentation$DisabledException",
                        "cinnamon/instrument/akka/scheduler/EmptyAkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/NoAkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerEnsemble")));
}

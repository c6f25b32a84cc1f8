/*
 * For Akka below 2.6.15, adds the onDeadLetterMailboxEnqueue method to Mailboxes and replaces
 * enqueue in an anonymous message queue nested in Mailboxes, as the boundary-event instrumentation
 * requires; from 2.6.15 on the builder comes back unchanged.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class MailboxesAdapter {
    private static final Logger LOG = CoreAgent.getLog(MailboxesAdapter.class.getSimpleName());
    /** Akka-internal types */
    public static final String MAILBOXES = "akka/dispatch/Mailboxes";
    /**
     * Same descriptor as in MailboxesInstrumenter, which wraps the method this adapter adds.
     */
    public static final String ON_DEAD_LETTER_MAILBOX_ENQUEUE = "onDeadLetterMailboxEnqueue(Lakka/actor/ActorRef;Lakka/dispatch/Envelope;)V";
    /**
     * Internal name of an anonymous class nested in another anonymous class of Mailboxes; the
     * transform matches it by this exact name.
     */
    public static final String MAILBOXES_MAILBOX_MESSAGE_QUEUE_ANON = "akka/dispatch/Mailboxes$$anon$1$$anon$2";
    public static final String ENQUEUE = "enqueue(Lakka/actor/ActorRef;Lakka/dispatch/Envelope;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
        (builder, data) -> {
            // Akka 2.6.15 and later already contain the required changes
            Version version = data.getVersion();
            // Example: 2.6.14 and 2.5.32 are below 2.6.15 and get both rewrites; 2.6.15 and 2.6.20
            // are skipped.
            if (version.isAtLeast(AkkaVersions.AKKA_2615_VERSION)) {
                LOG.debug(() -> "Skipping MailboxesAdapter adapter because necessary changes are already included in Akka " + version);
                return builder;
            } else {
                LOG.debug(() -> "Adding MailboxesAdapter adapter required for the BoundaryEvent instrumentation for Akka " + version);
                return builder
                    // add onDeadLetterMailboxEnqueue to Mailboxes
                    .transform(MAILBOXES,
                        Helpers.addMethod(data, ON_DEAD_LETTER_MAILBOX_ENQUEUE))

                    // replace enqueue in the anonymous message queue of Mailboxes
                    .transform(MAILBOXES_MAILBOX_MESSAGE_QUEUE_ANON,
                        Helpers.replaceMethod(data, ENQUEUE));
            }
        };
}

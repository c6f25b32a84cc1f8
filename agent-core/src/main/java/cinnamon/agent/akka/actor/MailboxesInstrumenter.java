/*
 * Wraps Mailboxes.onDeadLetterMailboxEnqueue with instrumentation code from the SPI jars; on Akka
 * before 2.6.15 this is the method MailboxesAdapter adds to Mailboxes.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class MailboxesInstrumenter {
    public static final String MAILBOXES = "akka/dispatch/Mailboxes";
    public static final String ON_DEAD_LETTER_MAILBOX_ENQUEUE = "onDeadLetterMailboxEnqueue(Lakka/actor/ActorRef;Lakka/dispatch/Envelope;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
        (builder, data) ->
            builder
                // wrap Mailboxes.onDeadLetterMailboxEnqueue
                .transform(MAILBOXES,
                    Helpers.wrapMethod(data, ON_DEAD_LETTER_MAILBOX_ENQUEUE));
}

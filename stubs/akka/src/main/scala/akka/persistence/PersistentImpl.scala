// Stand-in for Akka persistence's event representation (stubs/): the case class whose copy the
// agent wraps, with the fields it has in Akka 2.6.20.
package akka.persistence

import akka.actor.ActorRef

final case class PersistentImpl(
    payload: Any,
    sequenceNr: Long,
    persistenceId: String,
    manifest: String,
    deleted: Boolean,
    sender: ActorRef,
    writerUuid: String,
    timestamp: Long,
    metadata: Option[Any])

/*
 * Holds, as one private immutable value, a published UID with its lobby address, authorizers, JWT
 * key pair and publishing entity.
 */
package fleet.workspace

import fleet.common.WorkspacePublishingDataEntity
import fleet.rpc.relay.Authorizer
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.jwt.KeyPair
import fleet.util.UID

private data class PublishingData(
  val published: UID,
  val lobbyAddress: LobbyAddress,
  val authorizers: List<Authorizer>,
  val keyPair: KeyPair,
  val entity: WorkspacePublishingDataEntity,
)

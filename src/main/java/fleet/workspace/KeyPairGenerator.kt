/*
 * Supplies fresh key pairs by delegating each call to generateKeyPair.
 */
package fleet.workspace

import fleet.rpc.relay.jwt.KeyPair
import fleet.rpc.relay.jwt.generateKeyPair

private object KeyPairGenerator : () -> KeyPair {
  override fun invoke(): KeyPair = generateKeyPair()
}

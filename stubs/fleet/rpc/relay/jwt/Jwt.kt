// Stand-in for the larger product's relay keys: RSA key pairs, and the JWK form of a public key
// with its RFC 7638 thumbprint.
package fleet.rpc.relay.jwt

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** An RSA public key, kept in its X.509 encoding. */
@Serializable(with = PublicKey.Serializer::class)
class PublicKey(val encoded: ByteArray) {
  val rsa: RSAPublicKey get() = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded)) as RSAPublicKey

  fun thumbprint(): String = jwk().thumbprint.value

  override fun equals(other: Any?): Boolean = other is PublicKey && other.encoded.contentEquals(encoded)
  override fun hashCode(): Int = encoded.contentHashCode()

  object Serializer : KSerializer<PublicKey> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.rpc.relay.jwt.PublicKey", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PublicKey) = encoder.encodeString(Base64.getEncoder().encodeToString(value.encoded))
    override fun deserialize(decoder: Decoder): PublicKey = PublicKey(Base64.getDecoder().decode(decoder.decodeString()))
  }
}

/** An RSA private key, kept in its PKCS#8 encoding. */
@Serializable(with = PrivateKey.Serializer::class)
class PrivateKey(val encoded: ByteArray) {
  override fun equals(other: Any?): Boolean = other is PrivateKey && other.encoded.contentEquals(encoded)
  override fun hashCode(): Int = encoded.contentHashCode()

  object Serializer : KSerializer<PrivateKey> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.rpc.relay.jwt.PrivateKey", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PrivateKey) = encoder.encodeString(Base64.getEncoder().encodeToString(value.encoded))
    override fun deserialize(decoder: Decoder): PrivateKey = PrivateKey(Base64.getDecoder().decode(decoder.decodeString()))
  }
}

data class KeyPair(val public: PublicKey, val private: PrivateKey)

fun generateKeyPair(): KeyPair {
  val generator = java.security.KeyPairGenerator.getInstance("RSA")
  generator.initialize(2048)
  val pair = generator.generateKeyPair()
  return KeyPair(PublicKey(pair.public.encoded), PrivateKey(pair.private.encoded))
}

@JvmInline
value class Thumbprint(val value: String)

/** The public JWK of an RSA key. */
data class Jwk(val n: String, val e: String) {
  /** RFC 7638: SHA-256 over the required members in lexicographic order, base64url. */
  val thumbprint: Thumbprint
    get() {
      val canonical = """{"e":"$e","kty":"RSA","n":"$n"}"""
      val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
      return Thumbprint(base64Url(digest))
    }
}

fun PublicKey.jwk(): Jwk = Jwk(n = base64Url(rsa.modulus.unsigned()), e = base64Url(rsa.publicExponent.unsigned()))

private fun BigInteger.unsigned(): ByteArray = toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

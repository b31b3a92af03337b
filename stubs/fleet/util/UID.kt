// Stand-in for the larger product's utilities: unique ids, UTF-8 and base64 helpers, causality.
package fleet.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Base64

@Serializable(with = UID.Serializer::class)
data class UID(val id: String) {
  override fun toString(): String = id

  object Serializer : KSerializer<UID> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
    override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
  }

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString().replace("-", "").take(20))
  }
}

fun ByteArray.decodeToStringUtf8(): String = toString(Charsets.UTF_8)

fun String.encodeToByteArrayUtf8(): ByteArray = toByteArray(Charsets.UTF_8)

/** URL-safe base64 whose decoder takes input with or without padding. */
object urlSafeBase64WithOptionalPadding {
  fun decode(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd('='))
}

/** Runs [body] without carrying the caller's causality; no causality is tracked here. */
inline fun <T> withoutCausality(body: () -> T): T = body()

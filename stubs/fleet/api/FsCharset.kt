// Stand-in for the larger product's charset detection: what a file's bytes are, and encoding and
// decoding text with it.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
sealed class DetectedCharset {
  /** Text in the charset of that (JDK) name. */
  @Serializable data class Charset(val name: String) : DetectedCharset()
  @Serializable data object Binary : DetectedCharset()
  @Serializable data object Unknown : DetectedCharset()

  companion object {
    val Default: Charset = Charset(Charsets.UTF_8.name())

    /** Binary when the bytes hold a NUL, UTF-8 when they decode as such, otherwise ISO-8859-1. */
    fun detect(bytes: ByteArray): DetectedCharset {
      if (bytes.any { it == 0.toByte() }) return Binary
      val decoder = Charsets.UTF_8.newDecoder()
      return try {
        decoder.decode(java.nio.ByteBuffer.wrap(bytes))
        Default
      }
      catch (e: java.nio.charset.CharacterCodingException) {
        Charset(Charsets.ISO_8859_1.name())
      }
    }
  }
}

fun DetectedCharset?.orDefault(): DetectedCharset = this ?: DetectedCharset.Default

private fun DetectedCharset.javaCharset(): java.nio.charset.Charset =
  if (this is DetectedCharset.Charset) java.nio.charset.Charset.forName(name) else Charsets.UTF_8

fun String.encodeToByteArray(charset: DetectedCharset): ByteArray = toByteArray(charset.javaCharset())

fun ByteArray.decodeToString(charset: DetectedCharset): String = String(this, charset.javaCharset())

// Stand-in for the text engine's immutable text of the larger product: a string behind a view,
// edited through operations; written as that string.
package andel.text

import andel.operation.Operation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Text.Serializer::class)
class Text private constructor(private val chars: String) {
  fun view(): TextView = TextView(chars)

  fun mutableView(): MutableTextView = MutableTextView(chars)

  override fun equals(other: Any?): Boolean = other is Text && other.chars == chars
  override fun hashCode(): Int = chars.hashCode()
  override fun toString(): String = chars

  object Serializer : KSerializer<Text> {
    override val descriptor = PrimitiveSerialDescriptor("andel.text.Text", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Text) = encoder.encodeString(value.chars)
    override fun deserialize(decoder: Decoder): Text = Text(decoder.decodeString())
  }

  companion object {
    fun fromString(text: String): Text = Text(text)
  }
}

/** A read view of a text. */
class TextView internal constructor(internal val chars: String)

fun charSequence(view: TextView): CharSequence = view.chars

/** A text being edited: each [edit] applies an operation written against the current text. */
class MutableTextView internal constructor(private var chars: String) {
  fun edit(operation: Operation) {
    chars = operation.apply(chars)
  }

  fun text(): Text = Text.fromString(chars)
}

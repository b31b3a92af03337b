// Stand-in for the larger product's file addresses: a path on some host's file system, and the
// host it lives on.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A path in '/' form ("/home/a/b", "C:/a"); written as that string. */
@Serializable(with = FsPath.Serializer::class)
class FsPath private constructor(val path: String) {
  val components: List<String> get() = path.split('/').filter { it.isNotEmpty() }
  val name: String get() = components.lastOrNull() ?: ""

  /** Whether this path is [other] or lies under it. */
  fun startsWith(other: FsPath): Boolean = components.take(other.components.size) == other.components && path.startsWith("/") == other.path.startsWith("/")

  override fun equals(other: Any?): Boolean = other is FsPath && other.path == path
  override fun hashCode(): Int = path.hashCode()
  override fun toString(): String = path

  object Serializer : KSerializer<FsPath> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.api.FsPath", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: FsPath) = encoder.encodeString(value.path)
    override fun deserialize(decoder: Decoder): FsPath = of(decoder.decodeString())
  }

  companion object {
    /** Normalises separators to '/', drops "." and empty parts and folds "..". */
    fun of(path: String): FsPath {
      val unified = path.replace('\\', '/')
      val parts = ArrayList<String>()
      for (part in unified.split('/')) {
        when (part) {
          "", "." -> {}
          ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
          else -> parts.add(part)
        }
      }
      val rooted = unified.startsWith("/")
      return FsPath(parts.joinToString("/", prefix = if (rooted) "/" else ""))
    }
  }
}

fun FsPath.parent(): FsPath? {
  val parts = components
  if (parts.isEmpty()) return null
  return FsPath.of((if (path.startsWith("/")) "/" else "") + parts.dropLast(1).joinToString("/"))
}

@Serializable
data class FileAddress(@Serializable(with = HostIdSerializer::class) val hostId: HostId, val path: FsPath) {
  override fun toString(): String = "$hostId:$path"

  companion object {
    /** The address of nothing: no host, no path. */
    val empty: FileAddress = FileAddress(HostId(UID("")), FsPath.of(""))
  }
}

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

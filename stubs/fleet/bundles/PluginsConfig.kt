// Stand-in for the larger product's plug-in bundles: the plugins config (commands), its resolution
// against plug-in repositories, and the resolved config with the problems met on the way.
package fleet.bundles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Path
import kotlin.io.path.readText

/** One step of a plugins config, applied in order: add a plug-in (at a version, or the newest) or remove it. */
@Serializable
sealed class PluginsConfigCommand {
  @Serializable
  @SerialName("add")
  data class Add(val name: String, val version: String? = null) : PluginsConfigCommand()

  @Serializable
  @SerialName("remove")
  data class Remove(val name: String) : PluginsConfigCommand()
}

@Serializable
data class PluginsConfig(val commands: List<PluginsConfigCommand> = emptyList())

/** The plug-ins to run, name to version. */
@Serializable
data class ResolvedPluginsConfig(val plugins: Map<String, String>)

@Serializable
data class PluginDescriptor(val name: String, val version: String, val dependencies: Map<String, String> = emptyMap())

/** Where plug-ins are found: every version of a plug-in by its name. */
fun interface PluginRepository {
  suspend fun versions(name: String): List<PluginDescriptor>
}

/** A repository kept as a JSON array of [PluginDescriptor]s in a file, read on every lookup. */
class FilePluginRepository(private val path: Path) : PluginRepository {
  override suspend fun versions(name: String): List<PluginDescriptor> =
    Json.decodeFromString(ListSerializer(PluginDescriptor.serializer()), path.readText()).filter { it.name == name }
}

data class PluginResolutionResult(val resolvedConfig: ResolvedPluginsConfig, val problems: List<Problem>) {
  sealed class Problem {
    data class PluginNotFound(val name: String, val version: String?) : Problem()
    data class Conflict(val pluginName: String, val chosenVersion: String, val requiredVersion: String, val requiredBy: String) : Problem()
    data class FetchIssue(val pluginName: String, val message: String) : Problem()
  }
}

/**
 * Applies the commands in order, then resolves each requested plug-in and, transitively, its
 * dependencies from the first repository that knows it. An explicit version is taken as is, otherwise the
 * newest; a dependency on another version of a plug-in already chosen is a conflict. Plug-ins with a
 * problem stay out of the resolved config.
 */
suspend fun resolvePlugins(config: PluginsConfig, repositories: List<PluginRepository>): PluginResolutionResult {
  val requested = LinkedHashMap<String, String?>()
  for (command in config.commands) {
    when (command) {
      is PluginsConfigCommand.Add -> requested[command.name] = command.version
      is PluginsConfigCommand.Remove -> requested.remove(command.name)
    }
  }
  val chosen = LinkedHashMap<String, String>()
  val problems = ArrayList<PluginResolutionResult.Problem>()
  val failed = HashSet<String>()
  val queue = ArrayDeque(requested.map { (name, version) -> Triple(name, version, null as String?) })
  while (queue.isNotEmpty()) {
    val (name, version, requiredBy) = queue.removeFirst()
    val existing = chosen[name]
    if (existing != null) {
      if (version != null && version != existing) {
        problems.add(PluginResolutionResult.Problem.Conflict(name, existing, version, requiredBy ?: name))
      }
      continue
    }
    if (name in failed) continue
    val descriptor = try {
      repositories.firstNotNullOfOrNull { repository ->
        repository.versions(name).filter { version == null || it.version == version }.maxWithOrNull(compareBy(versionOrder) { it.version })
      }
    }
    catch (e: Exception) {
      problems.add(PluginResolutionResult.Problem.FetchIssue(name, e.message ?: e.toString()))
      failed.add(name)
      continue
    }
    if (descriptor == null) {
      problems.add(PluginResolutionResult.Problem.PluginNotFound(name, version))
      failed.add(name)
      continue
    }
    chosen[name] = descriptor.version
    descriptor.dependencies.forEach { (dependency, dependencyVersion) -> queue.addLast(Triple(dependency, dependencyVersion, name)) }
  }
  return PluginResolutionResult(ResolvedPluginsConfig(chosen), problems)
}

/** Dotted versions compare part by part, numerically where both parts are numbers. */
private val versionOrder = Comparator<String> { a, b ->
  val left = a.split('.')
  val right = b.split('.')
  for (i in 0 until minOf(left.size, right.size)) {
    val l = left[i].toIntOrNull()
    val r = right[i].toIntOrNull()
    val c = if (l != null && r != null) l.compareTo(r) else left[i].compareTo(right[i])
    if (c != 0) return@Comparator c
  }
  left.size.compareTo(right.size)
}

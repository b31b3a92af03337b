// Stand-in for the larger product's plug-in host: plug-ins load into a PluginScope, contribute
// entities through a ContributionScope, and register workers that withWorkers runs.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope): T

  interface Key<T>
}

class PluginScope(val key: Plugin.Key<*>, scope: CoroutineScope) : CoroutineScope by scope

interface ContributionScope : ChangeScope {
  val contributorScope: CoroutineScope
}

private class ContributionScopeImpl(changeScope: ChangeScope, override val contributorScope: CoroutineScope)
  : ContributionScope, ChangeScope by changeScope

private class Worker(val name: String, val body: suspend CoroutineScope.() -> Unit)

private object PluginHost {
  val scopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()
  val workers = MutableStateFlow<List<Worker>>(emptyList())
}

/** Loads [plugins], each into its own scope, a child of [parent]. */
suspend fun loadPlugins(parent: CoroutineScope, plugins: List<Plugin<*>>) {
  PluginHost.scopes.clear()
  PluginHost.workers.value = emptyList()
  for (plugin in plugins) {
    val scope = PluginScope(plugin.key, CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job])))
    PluginHost.scopes[plugin.key] = scope
    contribute(scope) { with(plugin) { it.load(scope) } }
  }
}

fun findPluginScope(key: Plugin.Key<*>): PluginScope = PluginHost.scopes[key] ?: error("Plugin $key is not loaded")

suspend fun <T> contribute(pluginScope: PluginScope, f: (ContributionScope) -> T): T =
  change { f(ContributionScopeImpl(this, pluginScope)) }

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  PluginHost.workers.value = PluginHost.workers.value + Worker(name, body)
}

fun ContributionScope.priorityWorker(body: suspend CoroutineScope.() -> Unit) {
  PluginHost.workers.value = listOf(Worker("priority", body)) + PluginHost.workers.value
}

/** Runs every registered worker, and those registered later, while [body] runs. */
suspend fun <T> CoroutineScope.withWorkers(body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val started = HashSet<Worker>()
  val workers = launch {
    PluginHost.workers.collect { all ->
      for (worker in all) if (started.add(worker)) launch { worker.body(this) }
    }
  }
  try {
    body()
  }
  finally {
    workers.cancel()
  }
}

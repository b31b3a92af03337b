// Stand-in for the larger product's reactive queries: a query is re-evaluated after each change;
// launchOnEach keeps one coroutine per matched value, tokensFlow emits what is added and removed.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** A query: what it matches now. */
fun interface Query<T> {
  fun evaluate(): Set<T>
}

class Token<T>(val added: Boolean, val value: T)

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all() }

@JvmName("eachOfType")
fun <E : Entity> EntityType<E>.each(): Query<E> = each(this)

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { evaluate().mapNotNullTo(LinkedHashSet()) { v -> runCatching { f(v) }.getOrNull() } }

fun <T> Query<T>.filter(p: (T) -> Boolean): Query<T> = Query { evaluate().filterTo(LinkedHashSet()) { v -> runCatching { p(v) }.getOrDefault(false) } }

/** A query of the single value [f] reads. */
fun <T> query(f: () -> T): Query<T> = Query { setOf(f()) }

private fun <T> Query<T>.matches(): Flow<Set<T>> = DB.version.map { evaluate() }.distinctUntilChanged()

suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  matches().collect { now ->
    for ((value, job) in jobs.entries.toList()) {
      if (value !in now) {
        job.cancel()
        jobs.remove(value)
      }
    }
    for (value in now) {
      // A body that fails once its value has left the query ends as the cancellation on its way would.
      if (value !in jobs) jobs[value] = launch {
        runCatching { body(value) }.onFailure { if (it is CancellationException || value in evaluate()) throw it }
      }
    }
  }
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit) = query.launchOnEach(body)

fun <T> tokensFlow(query: Query<T>): Flow<Token<T>> = flow {
  var previous = emptySet<T>()
  query.matches().collect { now ->
    for (value in previous) if (value !in now) emit(Token(false, value))
    for (value in now) if (value !in previous) emit(Token(true, value))
    previous = now
  }
}

/** Runs [f] for every value the query takes, in order. */
suspend fun <T> collect(query: Query<T>, f: suspend (CoroutineScope, T) -> Unit): Unit = coroutineScope {
  query.matches().collect { now -> now.forEach { f(this, it) } }
}

suspend fun <T> withRete(shouldFailFast: Boolean, fromSources: Boolean, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }

// Stand-in for the larger product's structured-concurrency helpers: resources that live while a
// block uses them, jobs closed after use, supervisor and child scopes.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** Something that exists only while [use]'s block runs, and is released when it ends. */
interface Resource<out T> {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R
}

fun <T, R> Resource<T>.map(f: suspend (T) -> R): Resource<R> {
  val source = this
  return object : Resource<R> {
    override suspend fun <U> use(body: suspend CoroutineScope.(R) -> U): U = source.use { value -> body(f(value)) }
  }
}

/** The resource is created and used with [context] added to the coroutine context. */
fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> {
  val source = this
  return object : Resource<T> {
    override suspend fun <U> use(body: suspend CoroutineScope.(T) -> U): U = withContext(context) { source.use(body) }
  }
}

fun <T> Resource<T>.span(name: String): Resource<T> = this

/** Runs [block], then cancels the job, however the block ends. */
suspend fun <J : Job, T> J.use(block: suspend (J) -> T): T =
  try {
    block(this)
  }
  finally {
    cancel()
  }

/** Runs [body] with a scope whose children are cancelled when [body] ends. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  withChildScope(Job(coroutineContext[Job]), body)
}

/** Runs [body] with a supervisor scope: a failing child does not cancel the others. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope {
  withChildScope(SupervisorJob(coroutineContext[Job]), body)
}

/** Runs [body] with a scope of this context under [job], cancelling [job] however [body] ends. */
private suspend fun <T> CoroutineScope.withChildScope(job: Job, body: suspend CoroutineScope.(CoroutineScope) -> T): T =
  try {
    body(CoroutineScope(coroutineContext + job))
  }
  finally {
    job.cancel()
  }

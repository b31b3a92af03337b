// Stand-in for the larger product's kernel: the transactor travels in the coroutine context,
// change {} serialises writes on the in-memory entity database, durable entities get uids.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.entityModule
import fleet.util.UID
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass

class Transactor : AbstractCoroutineContextElement(Transactor) {
  companion object Key : CoroutineContext.Key<Transactor>

  fun <T> changeAsync(f: ChangeScope.() -> T): T = DB.write(f)
}

/** Starts a kernel over an empty store and runs [body] with its transactor in the context. */
suspend fun <T> withKernel(body: suspend CoroutineScope.() -> T): T {
  DB.reset()
  return withContext(Transactor()) { body() }
}

suspend fun transactor(): Transactor = coroutineContext[Transactor] ?: error("No transactor in the coroutine context")

suspend fun <T> change(f: ChangeScope.() -> T): T = DB.write(f)

/** The transactor's shared part: writes that every participant of the workspace sees. */
class SharedChangeScope(private val changeScope: ChangeScope) : ChangeScope by changeScope

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = (this as? SharedChangeScope ?: SharedChangeScope(this)).f()

fun <T> SharedChangeScope.withKey(key: Any, f: SharedChangeScope.() -> T): T = f()

/** Runs [hook] with the transactor once the current change has been applied. */
fun ChangeScope.onComplete(hook: (Transactor) -> Unit) {
  onCompleteHook { hook(Transactor()) }
}

val CoroutineContext.shouldFailFast: Boolean get() = false

object Durable {
  private object Owner : EntityType<Entity>("fleet.kernel.Durable", "fleet.kernel", { error("not an entity type") })

  val id = Owner.requiredValue("id", UID.serializer())
  val storageKeyAttr = Owner.requiredValue("storageKey", String.serializer())
}

open class DurableEntityType<E : Entity>(ident: String, module: String, factory: (EID) -> E) : EntityType<E>(ident, module, factory) {
  constructor(kClass: KClass<E>, factory: (EID) -> E) : this(kClass.java.name, entityModule(kClass), factory)

  override fun initial(builder: EntityBuilder) {
    builder[Durable.id] = UID.random()
  }
}

fun byUidOrNull(uid: UID): Entity? = com.jetbrains.rhizomedb.entity(Durable.id, uid)

@JvmName("byUidOrNullTyped")
@Suppress("UNCHECKED_CAST")
fun <E : Entity> byUidOrNull(uid: UID): E? = byUidOrNull(uid) as E?

/** Suspends until [f] gives a value, re-reading it after every change. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T = DB.version.mapNotNullFirst(f)

suspend fun <T : Any> waitForNotNullWithTimeout(timeoutMillis: Long, f: () -> T?): T =
  withTimeoutOrNull(timeoutMillis) { waitForNotNull(f) } ?: error("Timed out after $timeoutMillis ms")

private suspend fun <T : Any> kotlinx.coroutines.flow.Flow<Long>.mapNotNullFirst(f: () -> T?): T {
  var result: T? = null
  first { result = f(); result != null }
  return result!!
}

/** Runs [body] while all [entities] exist; it is cancelled once one of them is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    DB.version.first { entities.any { !it.exists() } }
    this@coroutineScope.coroutineContext[kotlinx.coroutines.Job]!!.cancel()
  }
  try {
    body()
  }
  finally {
    watcher.cancel()
  }
}

/** Launches [body] for every entity of this type; each run is cancelled when its entity goes. */
suspend fun <E : Entity> EntityType<E>.launchOnEachEntity(body: suspend CoroutineScope.(E) -> Unit) {
  fleet.kernel.rete.each(this).launchOnEach(body)
}

suspend fun <T> sagaScope(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }

/** The outcome of a saga: its value, or the failure it ended with. */
class SagaResult<T>(private val result: Result<T>) {
  val valueOrThrow: T get() = result.getOrThrow()
}

/** Runs [body] as a saga in the caller's coroutine; a failure is kept in the result, cancellation goes on. */
suspend fun <T> CoroutineScope.saga(body: suspend CoroutineScope.() -> T): SagaResult<T> =
  SagaResult(try {
    Result.success(coroutineScope { body() })
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  })

suspend fun <T> withTransactorView(defaultPart: Int, sharedPart: Int, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }

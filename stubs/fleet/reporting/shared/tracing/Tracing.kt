// Stand-in for the larger product's tracing: spans are named scopes and record nothing.
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class SpanAttributes {
  fun set(key: String, value: String) {}
}

suspend fun <T> spannedScope(name: String, attributes: (SpanAttributes.() -> Unit)? = null, body: suspend CoroutineScope.() -> T): T =
  coroutineScope {
    attributes?.invoke(SpanAttributes())
    body()
  }

inline fun <T> span(name: String, body: () -> T): T = body()

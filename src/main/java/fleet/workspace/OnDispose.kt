package fleet.workspace

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Runs [block] once this entity is deleted. The watch is a child of the calling coroutine: when that
 * coroutine ends (as a launchOnEach coroutine does when its entity goes), the block runs only if the
 * entity no longer exists.
 */
suspend fun Entity.onDispose(block: () -> Unit) {
  val entity = this
  // The scope takes the caller's job as parent, so the caller's end cancels this watch and reaches
  // the finally.
  CoroutineScope(coroutineContext).launch {
    try {
      DB.version.first { !entity.exists() }
    }
    finally {
      // The finally also runs on cancellation, so this check keeps block from firing while the
      // entity still exists.
      if (!entity.exists()) block()
    }
  }
}

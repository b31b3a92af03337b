package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ScanTimestamp
import fleet.common.document.OpenCloseTextDocumentRequest
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.createNonDurableSharedProjectRootEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.rpc.client.durable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Watches the file system for every fs, batch and config watcher entity, each over the workspace
 * roots it concerns, for as long as the caller runs.
 */
internal suspend fun watchFileSystem(): Unit = coroutineScope {
  // The three watcher kinds run side by side; this scope ends only when all of them end.
  launch { FsWatcherEntity.launchOnEachEntity { watchFsWatcher(it) } }
  launch { BatchFsWatcherEntity.launchOnEachEntity { watchBatchWatcher(it) } }
  launch { watchConfigWatchers() }
}

/**
 * Keeps a project root for the watcher in the workspace root and feeds its scan to the callback.
 */
internal fun fsWatcherRootBlock(watchEntity: FsWatcherEntity, root: SharedWorkspaceRootEntity): suspend CoroutineScope.() -> Unit = {
  withSharedProjectRoot(WatchRootSharedProjectRootLambda(root, root.tag, watchEntity)) { pair ->
    WatchRootHandler(watchEntity)(this, pair)
  }
}

/**
 * Resumes the scan after the last update received, so a retry passes on only what came after.
 */
internal class WatchRootDurableBlock(
  val scanFeature: ScanFeature,
  val projectRootId: ProjectRootId,
  val timestamp: Ref.ObjectRef<ScanTimestamp?>,
  val watchEntity: FsWatcherEntity,
  val hostId: HostId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // The shared Ref carries the timestamp across retries. A fresh one would scan again from the
    // start.
    scanFeature.scanApi.scan(projectRootId, timestamp.element)
      .collect(WatchRootUpdateCollector(hostId, watchEntity, timestamp))
  }
}

/**
 * Watches the tag's directory within the innermost workspace root that holds it.
 */
internal fun batchWatcherBlock(watchEntity: BatchFsWatcherEntity): suspend CoroutineScope.() -> Unit = {
  val tag = watchEntity.tag
  val enclosingRoot = query {
    // A root qualifies when it is on the same host and its path is a prefix of the tag's path. The
    // one with the most components wins: for roots /a and /a/b, tag /a/b/c picks /a/b.
    SharedWorkspaceRootEntity.all()
      .filter { it.fileAddress.hostId == tag.fileAddress.hostId && tag.fileAddress.path.startsWith(it.fileAddress.path) }
      .maxByOrNull { it.fileAddress.path.components.size }
  }
  launchOnEach(enclosingRoot) { root ->
    if (root != null) {
      withSharedProjectRoot(WatchBatchSharedProjectRootLambda(root, tag, watchEntity)) { pair ->
        watchBatchFeature(watchEntity, pair)
      }
    }
  }
}

/**
 * The working set outlives retries of the returned block, which resume the scan after the last
 * update received.
 */
internal fun batchFeatureBlock(scanFeature: ScanFeature,
                               id: ProjectRootId,
                               timestamp: Ref.ObjectRef<ScanTimestamp?>,
                               hostId: HostId,
                               watchEntity: BatchFsWatcherEntity,
                               oldSet: Ref.ObjectRef<Set<FileAddress>>): suspend CoroutineScope.() -> Unit {
  // Copied once, outside the retried lambda, so every retry shares one set that starts from the
  // previous batch.
  val workingSet = HashSet(oldSet.element)
  return {
    scanFeature.scanApi.scan(id, timestamp.element)
      .collect(BatchWatchCollector(workingSet, hostId, watchEntity, oldSet, timestamp))
  }
}

/**
 * Sends the config watcher Open for every file of the workspace root while it is not excluded and
 * Close once it is excluded or deleted.
 */
internal fun configWatcherRootBlock(watchEntity: ConfigWatcherEntity, root: SharedWorkspaceRootEntity): suspend CoroutineScope.() -> Unit = {
  val createRoot = { change: ChangeScope ->
    createNonDurableSharedProjectRootEntity(change, root, root.fileAddress, root.label)
      .also { change.FsWatcherSharedProjectRootMetaProvider(it, watchEntity) }
  }
  withSharedProjectRoot(createRoot) { pair ->
    val (id, scanFeature) = pair ?: return@withSharedProjectRoot
    val hostId = scanFeature.hostId
    // Null at first, so the first scan is a full one.
    val timestamp = Ref.ObjectRef<ScanTimestamp?>()
    // Kept outside durable, so a retry still knows which files were already open.
    val watchingFiles = HashMap<FileAddress, Job>()
    durable {
      val durableScope = this
      val requests = produce<OpenCloseTextDocumentRequest> {
        // A retry resumes the scan, so the files still present get their exclusion tracking back.
        for (file in watchingFiles.keys) {
          // Launched again in the new durable scope, since the previous attempt's jobs ended with
          // it.
          watchingFiles[file] = durableScope.launch(block = OpenCloseRequestsBlock(file, this))
        }
        val collector = WatchingFilesCollector(hostId, watchingFiles, durableScope, this, timestamp)
        scanFeature.scanApi.scan(id, timestamp.element).collect(collector)
      }
      // Requests reach the callback one at a time, in the order they were produced.
      for (request in requests) {
        watchEntity.callback.onRequest(request)
      }
    }
  }
}

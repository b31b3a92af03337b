/*
 * Tests the file-system daemon (fsd) in three ways. Its lifetime is tracked by parsing its stderr
 * lines. Whole-server runs check that watcher entities on a workspace root get scan results. The
 * update collectors are also driven on their own, inside a bare kernel, by emitting ScanApi
 * updates by hand. Channels, plain lists and Ref boxes carry what the callbacks and collectors
 * produce back to the assertions.
 */
package fleet.workspace.fs

import fleet.api.*
import fleet.api.ScanApi.Update.*
import fleet.common.document.OpenCloseTextDocumentRequest
import fleet.common.document.OpenCloseTextDocumentRequest.*
import fleet.common.fs.*
import fleet.kernel.change
import fleet.kernel.withKernel
import fleet.util.UID
import fleet.workspace.*
import fleet.workspace.SharedFsdInstance.*
import fleet.workspace.health.HealthInfo
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.*
import java.nio.file.Files
import kotlin.jvm.internal.Ref

/**
 * The workspace host every test uses, so the addresses built by at() match the host the daemon
 * serves.
 */
private val host = HostId(UID("h"))
private val fsd = testOptions().copy(startFsd = true, workspaceHostId = host)
private fun at(p: String) = FileAddress(host, FsPath.of(p))
/**
 * Boxes a value in a mutable Ref, the shape the collectors take for state that the test reads
 * afterwards.
 */
private fun <T> ref(v: T) = Ref.ObjectRef<T>().apply { element = v }

class FileSystemTest {
  @Test
  fun `with startFsd the daemon serves the workspace host until a Stop with the Start id`() {
    // The daemon's lifetime can only be seen through its stderr lines, so stderr goes to an
    // auto-flushing buffer until the finally block restores it.
    val err = System.err
    val log = ByteArrayOutputStream()
    System.setErr(PrintStream(log, true))
    try {
      withTestServer(fsd) { server ->
        until<Boolean> {
          Json.decodeFromString(HealthInfo.serializer(), server.get("/health").body()).connections
            .any { it.presentableName == "File system" && it.serviceFqns == setOf(FsApi.apiFqn, ScanApi.apiFqn) }.takeIf { it }
        }
      }
      // A second server whose body fails must still start its own daemon and still stop it.
      assertThrows<IllegalStateException> { withTestServer(fsd) { error("failed") } }
      // Each run logs "fsd <id> serves" once, so the normal run and the failing run give two ids.
      val ids = Regex("fsd (\\S+) serves").findAll(log.toString()).map { it.groupValues[1] }.toList()
      assertEquals(2, ids.size)
      // Each id must later log that it stopped serving; until gives up after ten seconds.
      runBlocking { ids.forEach { until<Boolean> { ("fsd $it stopped serving" in log.toString()).takeIf { it } } } }
    }
    finally {
      System.setErr(err)
    }
  }

  @Test
  fun `watchers of a workspace root get the scan updates and open-close requests follow exclusion`() = withTestServer(fsd) {
    val dir = Files.createTempDirectory("r")
    // Unlimited capacity means trySend in the callbacks never fails for lack of room. The
    // callbacks send into these channels and the test then reads them in order.
    val (fs, batch, requests) = List(3) { Channel<Any>(Channel.UNLIMITED) }
    fun names(s: Set<FileAddress>) = s.map { it.path.name }.toSet()
    Files.writeString(dir.resolve("a"), "1")
    change {
      val root = new(SharedWorkspaceRootEntity) {
        it[SharedWorkspaceRootEntity.fileAddressAttr] = at("$dir")
        it[SharedWorkspaceRootEntity.labelAttr] = "root"
      }
      new(FsWatcherEntity) { it[FsWatcherEntity.callbackAttr] = FsWatcherCallback { f, d -> fs.trySend(f.path.name to d) } }
      new(BatchFsWatcherEntity) {
        it[BatchFsWatcherEntity.tagAttr] = root.tag
        it[BatchFsWatcherEntity.callbackAttr] = BatchFsWatcherCallback { old, new -> batch.trySend(names(old) to names(new)) }
      }
      new(ConfigWatcherEntity) {
        it[ConfigWatcherEntity.callbackAttr] = ConfigWatcherCallback { r -> requests.trySend("${r::class.simpleName} ${r.fileAddress.path.name}") }
      }
    }
    // Takes one event from each channel in turn: the watcher's (name, dirty flag) pair, the
    // batch's old and new name sets, and the config request as "Open name" or "Close name".
    suspend fun expect(dirty: Pair<String, Boolean>, old: Set<String>, new: Set<String>, r: String) {
      assertEquals(dirty, fs.receive())
      assertEquals(old to new, batch.receive())
      assertEquals(r, requests.receive())
    }
    expect("a" to false, setOf(), setOf("a"), "Open a")
    // Excluding the file sends Close for it, and deleting the exclusion sends Open again; no
    // watcher callback is expected for either step.
    val excluded = change { new(ExcludedEntity) { it[ExcludedEntity.fileAddressAttr] = at("$dir/a") } }
    assertEquals("Close a", requests.receive())
    change { delete(excluded) }
    assertEquals("Open a", requests.receive())
    Files.writeString(dir.resolve("b"), "2")
    expect("b" to false, setOf("a"), setOf("a", "b"), "Open b")
    Files.delete(dir.resolve("a"))
    // Deleting a file is reported with its dirty flag true.
    expect("a" to true, setOf("a", "b"), setOf("b"), "Close a")
    Files.writeString(dir.resolve("b"), "22")
    // Rewriting b reports it again with unchanged sets {b} to {b}.
    expect("b" to false, setOf("b"), setOf("b"), "Open b")
  }

  @Test
  fun `collectors turn scan updates into callbacks, batches and requests`() = runBlocking {
    withKernel {
      val (a, b, c) = listOf("/a", "/b", "/c").map(::at)
      // Every update carries a rising timestamp. The two ScanFinished markers split the updates
      // into batches, and the New c at the end comes after the last marker.
      val updates = listOf(New(a.path, ScanTimestamp(1)), Changed(b.path, ScanTimestamp(2)), ScanFinished(a.path, ScanTimestamp(3)),
                           Deleted(a.path, ScanTimestamp(4)), ScanFinished(a.path, ScanTimestamp(5)), New(c.path, ScanTimestamp(6)))
      val batches = ArrayList<Pair<Set<FileAddress>, Set<FileAddress>>>()
      val dirty = ArrayList<Pair<FileAddress, Boolean>>()
      val (batchWatcher, fsWatcher) = change {
        new(BatchFsWatcherEntity) {
          it[BatchFsWatcherEntity.tagAttr] = Tag(at("/"), "t")
          it[BatchFsWatcherEntity.callbackAttr] = BatchFsWatcherCallback { old, new -> batches += old to new }
        } to new(FsWatcherEntity) { it[FsWatcherEntity.callbackAttr] = FsWatcherCallback { f, d -> dirty += f to d } }
      }
      val time = ref<ScanTimestamp?>(null)
      // The collector records the latest timestamp it sees in time.
      val batchCollector = BatchWatchCollector(HashSet(), host, batchWatcher, ref(emptySet()), time)
      updates.forEach { batchCollector.emit(it) }
      // Expected batches: ScanFinished at 3 closes {} to {a, b}; Deleted a and ScanFinished at 5
      // give {a, b} to {b}; New c has no later marker, so it makes no batch.
      assertEquals(listOf(setOf<FileAddress>() to setOf(a, b), setOf(a, b) to setOf(b)), batches)
      // The time still reaches 6, from the New c update that makes no batch.
      assertEquals(ScanTimestamp(6), time.element)
      val rootCollector = WatchRootUpdateCollector(host, fsWatcher, ref(null))
      updates.forEach { rootCollector.emit(it) }
      // One callback is expected per New, Changed or Deleted update, with true only for the
      // deletion. ScanFinished makes no callback.
      assertEquals(listOf(a to false, b to false, a to true, c to false), dirty)

      val channel = Channel<OpenCloseTextDocumentRequest>()
      // Makes a plain rendezvous Channel act as a ProducerScope by delegating the scope to the
      // running coroutine and sends to the channel, so requests can be received one by one.
      val producer = object : ProducerScope<OpenCloseTextDocumentRequest>, CoroutineScope by this, SendChannel<OpenCloseTextDocumentRequest> by channel {
        override val channel get() = channel
      }
      val jobs = HashMap<FileAddress, Job>()
      // jobs maps each watched file to the job that sends its requests.
      val files = WatchingFilesCollector(host, jobs, this, producer, ref(null))
      files.emit(updates[0])
      assertEquals(Open(a), channel.receive())
      val excluded = change { new(ExcludedEntity) { it[ExcludedEntity.fileAddressAttr] = a } }
      assertEquals(Close(a), channel.receive())
      // a change restarts the file's job in place of the old one, which sends nothing more
      files.emit(Changed(a.path, ScanTimestamp(7)))
      // a is still excluded, so the restarted job's request is expected to be Close again.
      assertEquals(Close(a), channel.receive())
      change { delete(excluded) }
      assertEquals(Open(a), channel.receive())
      val job = jobs[a]!!
      // The emits run in a child coroutine because each Close is only taken when the test receives
      // it.
      launch { files.emit(updates[3]); files.emit(Deleted(c.path, ScanTimestamp(7))) }
      assertEquals(Close(a), channel.receive())
      // Deleting a is expected to finish the file's job as well as send its Close.
      assertTrue(job.isCompleted)
      assertEquals(Close(c), channel.receive())
    }
  }

  @Test
  fun `fsd commands are tagged start and stop with the parameters' wire keys`() {
    // The parameters are given by position, and the expected JSON shows the wire key each one has.
    // A "type" field tells Start from Stop.
    val start = FsdCommand.Start(FsdParameters("h", "s", 1, host, UID("r"), false, null), UID("i"))
    assertEquals("""{"type":"start","parameters":{"workspace-host":"h","workspace-secret":"s","workspace-port":1,"host-uid":"h",""" +
                 """"provider-uid":"r","essentials-only":false,"presentable-name":null},"id":"i"}""",
                 Json.encodeToString(FsdCommand.serializer(), start))
    assertEquals("""{"type":"stop","id":"i"}""", Json.encodeToString(FsdCommand.serializer(), FsdCommand.Stop(UID("i"))))
  }
}

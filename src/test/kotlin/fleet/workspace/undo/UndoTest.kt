/*
 * Tests the global undo of file changes. One test drives the UndoApi over HTTP and checks the
 * files left in a temporary directory, and one checks that legacy documents are migrated at start.
 * One checks the order in which a file-tree group's changes are reverted, and one feeds
 * modifications straight to ModificationProcessor. The HTTP tests go through withFsServer, which
 * runs its body only once the host's filesystem is known and the RPC routes answer.
 */
package fleet.workspace.undo

import andel.intervals.AnchorStorage
import andel.operation.*
import andel.text.Text
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import com.jetbrains.rhizomedb.getOptional
import fleet.api.*
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.ContentStorageApi.FileListEntry
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentMoveResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.FileChange
import fleet.api.workspace.document.UndoApi.PatchDelta
import fleet.common.document.*
import fleet.common.topology.Filesystem
import fleet.common.undo.service
import fleet.common.user.UserEntity
import fleet.kernel.Durable
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitForNotNull
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.LegacyDocumentEntityV1
import fleet.workspace.TestServer
import fleet.workspace.awaitServed
import fleet.workspace.testOptions
import fleet.workspace.user.userSeen
import fleet.workspace.withTestServer
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Starts a server with the file-system daemon stand-in on a host of its own, once it serves the host
 * and the RPC routes serve the services that the callers use.
 */
fun withFsServer(body: suspend (TestServer, HostId) -> Unit) {
  val host = HostId.random()
  withTestServer(testOptions().copy(startFsd = true, workspaceHostId = host)) { server ->
    withTimeout(10_000) { waitForNotNull { Filesystem.lookup(host) } }
    for (api in listOf("DocumentApi", "UndoApi", "ContentStorageApi")) server.awaitServed(api)
    body(server, host)
  }
}

class UndoTest {
  /**
   * JUnit gives each test a fresh temporary directory here, and every file the tests touch lives
   * under it.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * Posts as user u. The body is a JSON array whose first element is the user id, followed by args
   * spliced in verbatim, so args must be comma-separated JSON values. The call runs on the IO
   * dispatcher because HttpClient.send blocks, and any status other than 200 fails the test with
   * the body as message.
   */
  private suspend fun TestServer.undo(method: String, args: String): String = withContext(Dispatchers.IO) {
    val request = HttpRequest.newBuilder(URI("$base/rpc/UndoApi/$method")).POST(HttpRequest.BodyPublishers.ofString("[\"u\", $args]"))
      .header("workspace-secret", workspace.secret).header("Fleet-Workspace-Token", workspace.secret).header("rpc-user-id", "u")
    val response = HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString())
    assertEquals(200, response.statusCode(), response.body())
    response.body()
  }

  /**
   * Maps each regular file under dir, by its path relative to dir, to its text. Directories are
   * not listed, so one left empty shows nothing.
   */
  private fun files() = Files.walk(dir).use { paths ->
    paths.filter(Files::isRegularFile).toList().associate { dir.relativize(it).toString() to it.readText() }
  }

  @Test
  fun `applyDiff, its patch, recordPatch and completeGlobalUndo change the files on disk`() = withFsServer { server, host ->
    fun a(name: String) = """{"hostId":"$host","path":"$dir/$name"}"""
    for ((name, text) in mapOf("a" to "a\n", "b" to "one\n", "c" to "gone\n")) dir.resolve(name).writeText(text)
    // One diff with each kind of change: a moves to d/a, b gets two inserted after the 4 chars of
    // one and its newline, new is added and c is removed.
    server.undo("applyDiff", """{"movedFiles":[{"first":${a("a")},"second":${a("d/a")}}],
      "changedFiles":[{"first":${a("b")},"second":{"ops":[{"type":"retain","len":4},{"type":"insert","text":"two\n"}]}}],
      "addedFiles":[{"first":${a("new")},"second":"new\n"}],"removedFiles":[{"first":${a("c")},"second":"gone\n"}]}, {}""")
    assertEquals(mapOf("d/a" to "a\n", "b" to "one\ntwo\n", "new" to "new\n"), files())
    // Group 0 is the diff just applied; its patch comes back as one JSON PatchDelta per line.
    val patch = server.undo("getGlobalPatch", "0").lines().filter { it.isNotEmpty() }.map { Json.decodeFromString<PatchDelta>(it) }
    // Each delta reads movedFrom>target before>after. The move carries no texts, and an added or
    // removed file has a null side.
    assertEquals(listOf("a>d/a null>null", "null>b one\n>one\ntwo\n", "null>new null>new\n", "null>c gone\n>null"), patch.map {
      "${it.movedFrom?.path?.name}>${it.fileAddress?.path?.path?.removePrefix("$dir/")} ${it.before}>${it.after}"
    })
    // a move made elsewhere, recorded as global group 1: undoing group 0 takes it along, as a later group of the file tree
    dir.resolve("d/a").moveTo(dir.resolve("m"))
    server.undo("recordPatch", """[{"type":"fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentMoveResult",
      "fromAddress":${a("d/a")},"toAddress":${a("m")}}], {}""")
    // b changes after the diff: its undo is rebased on that change
    dir.resolve("b").writeText("zero\none\ntwo\n")
    // Reverting group 0 of the file-tree log brings a back from m, takes the two line out of b
    // while keeping the later zero line, deletes new and writes c back.
    server.undo("completeGlobalUndo", """[{"logData":{"typeId":"fileTree","data":{}},"undoPos":0}], null, false""")
    assertEquals(mapOf("a" to "a\n", "b" to "zero\none\n", "c" to "gone\n"), files())
    // a session that fails (its blob was never stored) is answered as a failure and still finishes its global group
    val failed = server.rpc("UndoApi", "startSession", """["u", {}, [{"type":"fleet.api.workspace.document.UndoApi.UndoOperation.Content",
      "changes":[],"contentBefore":null,"contentAfter":{"fileHash":"none","charset":null,"size":1},"affectsFileTree":true}]]""")
    assertEquals(500, failed.statusCode())
    // The check covers the whole log, so a group left unfinished by the failed session would fail
    // it.
    assertTrue(byUidOrNull<UserEntity>(UID("u"))!!.getGlobalUndoLog().groups.all { it.finished })
  }

  @Test
  fun `legacy documents present at start become documents with their own edit log`() {
    // A one-entry log, so the comparison below shows the legacy log itself is carried over rather
    // than an empty one.
    val log = EditLog.empty().append(Operation.retain(0))
    // Its load creates the legacy entity, so the entity already exists when the server starts.
    val legacy = object : Plugin<Unit> {
      override val key = object : Plugin.Key<Unit> {}
      override fun ContributionScope.load(pluginScope: PluginScope) {
        new(LegacyDocumentEntityV1) {
          it[LegacyDocumentEntityV1.TextAttr] = Text.fromString("legacy text")
          it[LegacyDocumentEntityV1.WritableAttr] = false
          it[LegacyDocumentEntityV1.EditLogAttr] = log
          it[LegacyDocumentEntityV1.SharedAnchorStorageAttr] = AnchorStorage(mapOf(1L to 2L))
          it[LegacyDocumentEntityV1.TimestampAttr] = 1
          it[Durable.storageKeyAttr] = "stored-key"
        }
      }
    }
    withTestServer(plugins = listOf(legacy)) {
      // The migrated document is found by its text, waiting up to ten seconds for it to appear.
      val document = withTimeout(10_000) { waitForNotNull { DocumentEntity.all().singleOrNull { "${it.text}" == "legacy text" } } }
      // The writable flag, anchors and edit log reach the new document, the storage key moves to
      // its edit log entity, and no legacy entity is left.
      assertEquals(listOf(false, AnchorStorage(mapOf(1L to 2L)), log, "stored-key", emptySet<Any>()),
                   listOf(document.writable, document.sharedAnchorStorage, document.editLog.editLog,
                          document.editLog.getOptional(Durable.storageKeyAttr), LegacyDocumentEntityV1.all()))
    }
  }

  private val tree = fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)
  private fun at(path: String) = FileAddress(HostId(UID("h")), FsPath.of(path))
  /**
   * A handle whose hash is the number's digits, or null for a side where the file is absent.
   */
  private fun blob(n: Int?) = n?.let { BlobObjectHandle("$it", null, 1) }
  private fun edit(path: String, before: Int?, after: Int?) = FileChange(at(path), ContentChange(blob(before), blob(after)))
  /**
   * The request expected for reverting one content change; callers pass the sides already swapped.
   */
  private fun undo(path: String, before: Int?, after: Int?) = ConsequentContentChanges(at(path), listOf(edit(path, before, after).operation))
  /**
   * Every change of the group is filed under the file-tree log by its index.
   */
  private fun treeGroup(vararg changes: FileModificationResult) = GlobalUndoGroup(emptyMap(), true, changes.toList(), mapOf(tree to changes.indices.toList()))

  @Test
  fun `file-tree groups undo inverted, deletions deepest first, edits, moves with chains folded, creations shallowest first`() = runBlocking {
    // Group 0 edits /p/x from 1 to 2, moves it to /p/y, creates /p/a/b/c and /p/a/d, and deletes
    // /p/e/f and /p/g; group 1 moves /p/y to /p/z.
    val model = GlobalUndoModel(UserEntity(0), GlobalUndoLog(listOf(
      treeGroup(edit("/p/x", 1, 2), DocumentMoveResult(at("/p/x"), at("/p/y")), edit("/p/a/b/c", null, 1), edit("/p/a/d", null, 1),
                edit("/p/e/f", 1, null), edit("/p/g", 1, null)),
      treeGroup(DocumentMoveResult(at("/p/y"), at("/p/z"))))))
    // Created files are deleted first, /p/a/b/c at four levels before /p/a/d at three. The edit is
    // reverted at /p/z, where the moves left the file, and the moves x to y and y to z fold into
    // one move from z back to x. Deleted files then return, /p/g at two levels before /p/e/f at
    // three.
    assertEquals(listOf(undo("/p/a/b/c", 1, null), undo("/p/a/d", 1, null), undo("/p/z", 2, 1), FileMoveRequest(at("/p/z"), at("/p/x")),
                        undo("/p/g", null, 1), undo("/p/e/f", null, 1)),
                 UndoApiImpl.buildUndoModificationRequest(model.getUndoLog(tree), listOf(UndoGroupReference(tree, 0), UndoGroupReference(tree, 1))))
    // a sequence inverts newest first, each change swapping its sides (directories too) and keeping its attributes
    val attributes = NativeFileAttributes("rwx------")
    assertEquals(ConsequentContentChanges(at("/q"), listOf(ContentChange(directoryAfter = true, fileAttributes = attributes), ContentChange(blob(2), blob(1)))),
                 ConsequentContentChanges(at("/q"), listOf(ContentChange(blob(1), blob(2)), ContentChange(directoryBefore = true, fileAttributes = attributes))).inverse())
  }

  @Test
  fun `modifications retry until they apply, stop at a conflict, and create and delete directories`() = withFsServer { _, host ->
    fun on(name: String) = FileAddress(host, FsPath.of("$dir/$name"))
    // With deleted true the change removes the directory at path; with false it creates it.
    fun directory(path: String, deleted: Boolean) = ConsequentContentChanges(on(path), listOf(ContentChange(directoryBefore = deleted, directoryAfter = !deleted)))
    val user = change { userSeen(UserId("rules"), null, 0) }
    // Shared by every call below, so its changes list records what each successful modification
    // did.
    val session = UndoApiImpl.GlobalDiffSession(mutableMapOf(), 0, mutableListOf())
    val storage = service(ContentStorageApi)?.api!!
    suspend fun stored(text: String) = storage.createBlob(Blob(text.toByteArray()), DetectedCharset.Default)
    dir.resolve("f").writeText("ab")
    // Kept to show that the failed attribute change leaves the permissions alone.
    val mode = Files.getPosixFilePermissions(dir.resolve("f"))
    // Applied in order, each against what the previous ones left on disk: f becomes abc, d/e is
    // created with its parent d, d cannot be removed while e is in it, and e is then removed.
    val problems = listOf(
      FileOperationRequest(on("f"), Operation(listOf(Op.Retain(2), Op.Insert("c")))), // retried as a rebased change
      RebasedChange(on("f"), null, "new", DetectedCharset.Default), // a creation over an existing file
      ConsequentContentChanges(on("f"), listOf(ContentChange(null, stored("x"), fileAttributes = NativeFileAttributes("rwx------")))), // the same, with attributes
      directory("d/e", deleted = false),
      directory("d", deleted = true), // not empty
      directory("d/e", deleted = true),
    ).map { ModificationProcessor.applyModificationUntilSuccess(user, it, UndoGroupAttributes(), session).errorOrNull()?.javaClass?.simpleName }
    assertEquals(listOf(null, "NonResolvableConflict", "NonResolvableConflict", null, "NonResolvableConflict", null), problems)
    // The creation of d/e records both d and e; the failed modifications record nothing.
    assertEquals(listOf("f false>false", "d false>true", "e false>true", "e true>false"), session.changes.map { (change, _) ->
      (change as FileChange).let { "${it.fileAddress.path.name} ${it.operation.directoryBefore}>${it.operation.directoryAfter}" }
    })
    assertEquals(listOf("abc", mode, true, false), listOf(dir.resolve("f").readText(), Files.getPosixFilePermissions(dir.resolve("f")),
                                                        Files.isDirectory(dir.resolve("d")), Files.exists(dir.resolve("d/e"))))
    // an open document's file: the change is rebased on the stored texts up to the first known document version (0, "xab"),
    // then by the document on its own later edits
    val (ab, xab, yyxab) = listOf("ab", "xab", "yyxab").map { stored(it) }
    // Three stored versions of g, of which only xab carries version 0.
    storage.createFileList(listOf(FileListEntry(on("g"), ab, null), FileListEntry(on("g"), xab, 0), FileListEntry(on("g"), yyxab, null)))
    val document = change {
      // Deduced from xab to yyxab, this log's one edit inserts yy and then retains 3 chars.
      val log = new(EditLogEntity) { it[EditLogEntity.editLogAttr] = EditLog.empty().append(Operation.deduceOperation("xab", "yyxab")) }
      new(DocumentEntity) {
        it[DocumentEntity.textAttr] = Text.fromString("yyxab")
        it[DocumentEntity.writableAttr] = true
        it[DocumentEntity.editLogAttr] = log
        it[DocumentEntity.sharedAnchorStorageAttr] = AnchorStorage.empty()
      }.also { document ->
        new(DocumentFileEntity) {
          it[DocumentFileEntity.fileAddressAttr] = on("g")
          it[DocumentFileEntity.editLogEntityAttr] = log
          it[DocumentFileEntity.documentAttr] = document
          it[DocumentFileEntity.savedTimestampAttr] = 1
        }
      }
    }
    val edit = RebasedChange(on("g"), ab, "aZb", DetectedCharset.Default)
    assertEquals(null, ModificationProcessor.applyModificationUntilSuccess(user, edit, UndoGroupAttributes(), session).errorOrNull())
    // Retain 1, insert Z, retain 1 on ab becomes retain 2, insert Z, retain 1 after the x is
    // inserted, then retain 4, insert Z, retain 1 after yy, which gives yyxaZb.
    assertEquals("yyxaZb", "${document.text}")
  }
}

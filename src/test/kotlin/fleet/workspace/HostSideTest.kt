/*
 * Tests the workspace host's side: host settings as read inside a running test server, and
 * documents that have edits still in memory when the file-system server ends. The first test goes
 * through withTestServer. The second runs withFsServer twice, once finishing normally and once
 * failing.
 */
package fleet.workspace

import andel.operation.Operation
import andel.text.Text
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.workspace.document.DocumentApi
import fleet.common.currentWorkspaceOrDie
import fleet.common.document.getEditLog
import fleet.common.document.openAndLeakTextDocument
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.setHostSettings
import fleet.common.topology.all
import fleet.kernel.change
import fleet.workspace.settings.isInternalMode
import fleet.workspace.settings.queryWorkspaceHostSettings
import fleet.workspace.undo.withFsServer
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class HostSideTest {
  @Test
  fun `host settings give the default, then the host's value, and refuse a key without HOST`() = withTestServer {
    // A key allowed at HOST level, with "default" as its value until the host sets one.
    val key = SettingsKey("test.key", String.serializer(), "default", setOf(SettingsLocation.HOST))
    assertFalse(isInternalMode())
    assertEquals("default", queryWorkspaceHostSettings(key))
    // Stores the value for this workspace's own host id, so the next query reads "set" in place of
    // the default.
    change { setHostSettings(currentWorkspaceOrDie().workspaceHostId, key, "set") }
    assertEquals("set", queryWorkspaceHostSettings(key))
    // Allowed only at USER level, so asking for it as a host setting is expected to fail with
    // IllegalArgumentException.
    val userKey = SettingsKey("test.user", String.serializer(), "", setOf(SettingsLocation.USER))
    assertThrows<IllegalArgumentException> { queryWorkspaceHostSettings(userKey) }
  }

  @Test
  fun `unsaved documents are saved to their files when the server ends, normally or by failure`(@TempDir dir: Path) {
    // Each pass uses its own file, "docfalse" or "doctrue", so the two runs never share a file.
    for (fail in listOf(false, true)) {
      val file = dir.resolve("doc$fail").apply { writeText("old") }
      val run = {
        withFsServer { _, host ->
          val document = all(DocumentApi).single().api.openAndLeakTextDocument(FileAddress(host, FsPath.of("$file")))!!
          // Adds the old-to-new operation to the edit log and sets the text in one change, so both
          // agree while the file on disk still reads "old".
          val edit = Operation.deduceOperation("old", "new")
          change {
            document.editLog.editLog = document.getEditLog().append(edit)
            document.text = Text.fromString("new")
          }
          // On the second pass the body throws after the edit, so the file's "new" content must
          // come from the server's shutdown path.
          check(!fail) { "body failed" }
        }
      }
      // The failing pass must still raise the body's IllegalStateException, and the file check
      // below runs after both passes.
      if (fail) assertThrows<IllegalStateException> { run() } else run()
      assertEquals("new", file.readText())
    }
  }
}

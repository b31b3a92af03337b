package fleet.workspace

import fleet.common.currentWorkspaceOrDie
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.setHostSettings
import fleet.kernel.change
import fleet.workspace.settings.isInternalMode
import fleet.workspace.settings.queryWorkspaceHostSettings
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class HostSideTest {
  @Test
  fun `host settings give the default, then the host's value, and refuse a key without HOST`() = withTestServer {
    val key = SettingsKey("test.key", String.serializer(), "default", setOf(SettingsLocation.HOST))
    assertFalse(isInternalMode())
    assertEquals("default", queryWorkspaceHostSettings(key))
    change { setHostSettings(currentWorkspaceOrDie().workspaceHostId, key, "set") }
    assertEquals("set", queryWorkspaceHostSettings(key))
    val userKey = SettingsKey("test.user", String.serializer(), "", setOf(SettingsLocation.USER))
    assertThrows<IllegalArgumentException> { queryWorkspaceHostSettings(userKey) }
  }

  @Test
  fun `documents are autosaved when the server ends, normally or by failure`() {
    val log = ByteArrayOutputStream()
    val err = System.err
    System.setErr(PrintStream(log, true))
    try {
      withTestServer {}
      assertThrows<IllegalStateException> { withTestServer { error("body failed") } }
    }
    finally {
      System.setErr(err)
    }
    assertEquals(2, Regex("Saved all documents before shutting down").findAll(log.toString()).count())
  }
}

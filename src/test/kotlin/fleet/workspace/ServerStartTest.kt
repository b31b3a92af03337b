/*
 * Checks the running server's plain HTTP endpoints from outside, and decodes WorkspaceOptions from
 * JSON. The JSON cases include older key names and input that is not an object.
 */
package fleet.workspace

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServerStartTest {
  @Test
  fun `the started server answers its HTTP endpoints`() = withTestServer { server ->
    assertEquals("Hey!", server.get("/").body())
    assertEquals(WORKSPACE_SHIP_VERSION, server.get("/version").body())
    assertTrue(server.get("/health").body().contains(""""presentableName":"Workspace server""""))
    assertTrue(server.get("/info").body().contains("jwkThumbprint"))
    assertEquals("""{"users":[]}""", server.get("/usage").body())
    // A bare plugin path is expected to redirect with 302 to the same path under /plugins.
    assertEquals(302 to "/plugins/git", server.get("/git").let { it.statusCode() to it.headers().firstValue("Location").orElse(null) })
    assertEquals(404, server.get("/plugins/none").statusCode())
    // secret = null sends no credential headers, so even a known API and method are refused with
    // 403.
    assertEquals(403, server.rpc("UserActivityApi", "reportUserActivity", secret = null).statusCode())
  }

  @Test
  fun `options read legacy keys and refuse what is not an object`() {
    // Older keys are used here: null projectDir, a comma-separated warmup string and startBackend.
    // They are expected to map to an empty projectDirs list, a set of warmup providers and
    // enableSmartMode.
    val options = Json.decodeFromString(WorkspaceOptionsSerializer, """{"projectDir": null, "workspaceId": {"uid": "w"},
      "warmup": "a,b", "host": "h", "port": 1, "startBackend": true, "authorizers": []}""")
    assertEquals(emptyList<Any>(), options.projectDirs)
    assertEquals(setOf("a", "b"), options.providersToWarmup)
    assertTrue(options.enableSmartMode)
    // A JSON array is not an object, which is expected to raise IllegalStateException. An object
    // that lacks required fields raises SerializationException instead.
    assertThrows<IllegalStateException> { Json.decodeFromString(WorkspaceOptionsSerializer, "[]") }
    assertThrows<SerializationException> { Json.decodeFromString(WorkspaceOptionsSerializer, """{"host": "h"}""") }
  }
}

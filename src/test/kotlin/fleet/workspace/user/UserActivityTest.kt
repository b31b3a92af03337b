/*
 * Checks through the usage endpoint that a reported activity moves the last-seen time of a user
 * the server already knows, while a report for an unknown id adds no user.
 */
package fleet.workspace.user

import fleet.workspace.awaitServed
import fleet.workspace.io
import fleet.workspace.topology.post
import fleet.workspace.until
import fleet.workspace.usage.UsageInfo
import fleet.workspace.withTestServer
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UserActivityTest {
  @Test
  fun `reported activity moves a known user's last-seen and ignores an unknown one`() = withTestServer { server ->
    fun users() = Json.decodeFromString(UsageInfo.serializer(), server.get("/usage").body()).users
    fun report(user: String, vararg headers: String) =
      server.post("/rpc/UserActivityApi/reportUserActivity", """[{"id":"$user"}]""", 1, *headers)
    server.awaitServed("UserActivityApi")
    io { report("ann", "rpc-user-id", "ann", "rpc-user-name", "Ann") }
    // Waits until ann, known from the first report's headers, shows as gone.
    val gone = until { io { users() }.singleOrNull()?.takeIf { it.gone } }
    assertEquals("Ann", gone.name)
    // Lets the clock advance so the new last-seen can be strictly later.
    delay(5)
    io { report("nobody"); report("ann") }
    val users = io { users() }
    assertEquals(listOf(gone.copy(lastSeenUTC = users[0].lastSeenUTC)), users)
    assertTrue(users[0].lastSeenUTC > gone.lastSeenUTC)
  }
}

/*
 * Tests plugin configuration in two ways. A running server with a static config, a project
 * plugins.json or an extra plugin is checked through kernel entities and HTTP.
 * ConfigResolutionChangeWriter and ProblemsChangeWriter are also run directly inside a bare
 * kernel. Configs are written as strings where each character names one plugin at version "1", so
 * "cb" means plugins c and b.
 */
package fleet.workspace.plugins

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.bundles.*
import fleet.bundles.PluginResolutionResult.Problem
import fleet.bundles.PluginsConfigCommand.Add
import fleet.common.plugins.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.workspace.*
import io.ktor.server.response.respondText
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.*

private object Hello : Plugin<Unit>, Plugin.Key<Unit> {
  // The object is its own key.
  override val key get() = this
  override fun ContributionScope.load(pluginScope: PluginScope) {
    // made is shared by every endpoint the factory builds. The factory runs once per request, so
    // the answers count up from "hello 1".
    var made = 0
    serverEndpoint("hello") { made++; ServerEndpoint { it.respondText("hello $made") } }
  }
}

/**
 * For example "cb" becomes {"c": "1", "b": "1"}, and "" gives an empty config.
 */
private fun config(plugins: String) = ResolvedPluginsConfig(plugins.associate { "$it" to "1" })
private fun kernel(body: suspend () -> Unit) = runBlocking { withKernel { body() } }

class PluginConfigTest {
  @Test
  fun `a static config is stored, without one a missing plugin is a problem`(@TempDir dir: Path) {
    // A static config is expected to appear as the single stored resolved config, unchanged.
    withTestServer(testOptions().copy(staticPluginsConfig = config("a"))) {
      assertEquals(config("a"), waitForNotNull { WorkspaceResolvedPluginsConfigEntity.singleOrNull() }.resolvedPluginsConfig)
    }
    // A plugins.json under the project's .fleet directory adds a plugin that cannot be found,
    // which is expected to be stored as a problem under its name.
    dir.resolve(".fleet").createDirectories().resolve("plugins.json").writeText("""{"commands":[{"type":"add","name":"absent"}]}""")
    withTestServer(testOptions().copy(projectDirs = listOf(ProtocolPath(dir.toString(), Os.local())))) {
      assertEquals("absent", waitForNotNull { WorkspacePluginsResolutionProblemEntity.singleOrNull() }.pluginName)
    }
  }

  @Test
  fun `a plug-in's endpoint answers under plugins, made anew per request`() = withTestServer(plugins = listOf(Hello)) { server ->
    assertEquals("hello 1", server.get("/plugins/hello").body())
    assertEquals("hello 2", server.get("/plugins/hello").body())
  }

  @Test
  fun `resolution stores, applies by approvals or proposes`() = kernel {
    // One Add command per character.
    fun commands(s: String) = PluginsConfig(s.map { Add("$it") })
    // Stored resolved configs first, then the proposed configs of pending updates.
    fun state() = WorkspaceResolvedPluginsConfigEntity.all().map { it.resolvedPluginsConfig } +
                  WorkspaceResolvedPluginsConfigUpdate.all().map { it.update.proposedConfig }
    // The old commands are always "a". The new commands are config, and resolved is what
    // resolution produced for them.
    suspend fun resolve(resolved: ResolvedPluginsConfig, config: String = "a", vararg approvals: WorkspaceResolvedConfigApprovalEntity) =
      change { ConfigResolutionChangeWriter(resolved, approvals.toSet(), commands("a"), commands(config))(this) }

    resolve(config("a"))
    assertEquals(listOf(config("a")), state())
    // A result that differs from the stored one is expected to become a proposal, leaving "a" in
    // place.
    resolve(config("b"))
    val proposal = WorkspaceConfigUpdateEntity.single()
    // Repeating the same result keeps the same proposal entity and does not add a second one.
    resolve(config("b"))
    assertEquals(proposal, WorkspaceConfigUpdateEntity.single())
    assertEquals(listOf(config("a"), config("b")), state())
    // Resolving back to the stored config drops the proposal.
    resolve(config("a"))
    assertEquals(listOf(config("a")), state())

    // Three approvals, for the commands [Add b], for config b, and for config c.
    val approvals = change {
      listOf(ApproveTarget.Commands(listOf(Add("b"))), ApproveTarget.Config(config("b")), ApproveTarget.Config(config("c")))
        .map { t -> new(WorkspaceResolvedConfigApprovalEntity) { it[WorkspaceResolvedConfigApprovalEntity.approvedTargetAttr] = t } }
    }.toTypedArray()
    // With only the first two approvals, neither approves "cb" or these commands, so "cb" is only
    // proposed.
    resolve(config("cb"), "ba", *approvals.sliceArray(0..1))
    assertEquals(listOf(config("a"), config("cb")), state())
    // With all approvals, "b" matches an approved config, so it replaces the stored one outright.
    resolve(config("b"), "ba", *approvals)
    assertEquals(listOf(config("b")), state())
    resolve(config("c"), "ab", *approvals)
    // Every approval is expected to record a confirmed config: c for the first and third, b for
    // the second.
    assertEquals(listOf(config("c"), config("b"), config("c")), approvals.map { it.confirmedConfig })
    assertEquals(listOf(config("c")), state())
  }

  @Test
  fun `each problem is recorded with its plugin's name`() = kernel {
    val problems = listOf(Problem.PluginNotFound("a", null), Problem.Conflict("b", "1", "2", "c"), Problem.FetchIssue("d", "down"))
    change { ProblemsChangeWriter(PluginResolutionResult(config(""), problems))(this) }
    // Each kind of problem is expected to be stored under the plugin name given first.
    assertEquals(listOf("a", "b", "d"), WorkspacePluginsResolutionProblemEntity.all().map { it.pluginName })
  }
}

/*
 * Implements CodeInsightGateway with no members, holding only a plugin scope.
 */
package fleet.workspace.workspace

import fleet.api.workspace.CodeInsightGateway
import fleet.kernel.plugins.PluginScope

class CodeInsightGatewayImpl(val pluginScope: PluginScope) : CodeInsightGateway

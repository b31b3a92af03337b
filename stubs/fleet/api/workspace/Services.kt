// Stand-in for the larger product's workspace service APIs: the code-insight gateway and the log
// collector (whose meta names the log it collects).
package fleet.api.workspace

import fleet.api.ProtocolPath
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import kotlinx.serialization.Serializable

interface CodeInsightGateway : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<CodeInsightGateway>(CodeInsightGateway::class)
}

@Serializable
data class LogCollectorMeta(val name: String, val logPath: ProtocolPath)

interface LogCollector : RemoteApi<LogCollectorMeta> {
  companion object : RemoteApiDescriptor<LogCollector>(LogCollector::class)
}

// Stand-in for the larger product's client causality: each request carries the database version
// its sender had seen, so that the server runs it no earlier.
package fleet.common

import com.jetbrains.rhizomedb.DB
import fleet.rpc.client.RequestInterceptor
import fleet.rpc.server.RpcRequest

object ClientCausalityRequestInterceptor : RequestInterceptor {
  override fun intercept(request: RpcRequest): RpcRequest = request.copy(causality = DB.version.value)
}

// Stand-in for the larger product's usage-statistics API: a bare API, nothing here calls it.
package fleet.reporting.fus.api

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface FusApi : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<FusApi>(FusApi::class)
}

package fleet.workspace.fs

import fleet.api.HostId
import fleet.api.ScanApi

/**
 * The scan API of the daemon that serves [hostId].
 */
internal data class ScanFeature(val hostId: HostId, val scanApi: ScanApi)

package fleet.workspace

/**
 * The address the workspace server is bound to, which differs from the requested one when port 0
 * was asked for.
 */
data class RealAddress(val host: String, val port: Int)

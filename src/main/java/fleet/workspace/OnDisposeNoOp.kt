package fleet.workspace

import fleet.kernel.plugins.PluginScope

/**
 * Dispose handler that does nothing.
 */
internal val OnDisposeNoOp: (PluginScope) -> Unit = {}

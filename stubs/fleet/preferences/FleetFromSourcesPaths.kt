// Stand-in for the larger product's preferences: whether the process runs from a source checkout.
package fleet.preferences

object FleetFromSourcesPaths {
  fun isRunningFromSources(): Boolean = System.getProperty("workspace.fromSources") != null
}

/*
 * Implements LogCollector with no members, inheriting all its behaviour from the interface.
 */
package fleet.workspace.logging

import fleet.api.workspace.LogCollector

class LogCollectorImpl : LogCollector

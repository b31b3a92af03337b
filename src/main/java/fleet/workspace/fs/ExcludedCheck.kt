/*
 * Holds one file address and reports whether excluded holds for it each time it is invoked.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.common.fs.excluded

internal class ExcludedCheck(val fileAddress: FileAddress): () -> Boolean {
  override fun invoke(): Boolean {
    return excluded(fileAddress)
  }
}

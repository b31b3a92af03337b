/*
 * Inverts content changes for undo by swapping before and after states while keeping file
 * attributes unchanged.
 */
package fleet.workspace.undo

import fleet.api.FileAddress
import fleet.api.workspace.document.ContentChange

fun ContentChange.inverse(): ContentChange {
  return ContentChange(
    contentAfter = contentBefore,
    contentBefore = contentAfter,
    directoryAfter = directoryBefore,
    directoryBefore = directoryAfter,
    fileAttributes = fileAttributes
  )
}

fun ConsequentContentChanges.inverse(): ConsequentContentChanges {
  // The order is reversed so that undoing a sequence applies the inverse of its last change first.
  return ConsequentContentChanges(fileAddress, changes.asReversed().map{ it.inverse() })
}

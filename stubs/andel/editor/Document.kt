// Stand-in for the text engine's document state of the larger product: a text with the edit log
// that led to it, its anchors, its undo log and metadata; edits are applied through mutate.
package andel.editor

import andel.intervals.AnchorStorage
import andel.operation.CapturedOperation
import andel.operation.EditLog
import andel.operation.Operation
import andel.operation.rebase
import andel.text.Text
import andel.undo.UndoLogData
import fleet.util.openmap.BoundedOpenMap

data class SimpleDocumentState(
  val text: Text,
  val editLog: EditLog,
  val anchorStorage: AnchorStorage,
  val undoLogData: UndoLogData,
  val meta: BoundedOpenMap<SimpleDocumentState>,
)

class MutableDocument internal constructor(var state: SimpleDocumentState) {
  /**
   * Applies [operation], written against the text the edit log starts from: it is rebased over
   * every logged edit, so it merges with them, and is logged itself.
   */
  fun edit(operation: Operation) {
    val rebased = rebase(state, CapturedOperation(0, operation))
    state = state.copy(text = Text.fromString(rebased.apply(state.text.toString())), editLog = state.editLog.append(rebased))
  }
}

fun mutate(document: SimpleDocumentState, f: MutableDocument.() -> Unit): SimpleDocumentState =
  MutableDocument(document).apply(f).state

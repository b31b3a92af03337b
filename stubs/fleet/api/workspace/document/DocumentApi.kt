// Stand-in for the larger product's document API: text documents opened from files, saved to
// them and moved with them. Documents are named by their document file's id.
package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID

interface DocumentApi : RemoteApi<Unit> {
  /** Opens the file as a text document, or finds it open; answers its id, null if unreadable. */
  suspend fun openTextDocument(fileAddress: FileAddress): UID?

  /** Writes the document's text to its file; unless [force], only when it has unsaved edits. */
  suspend fun save(documentId: UID, openMode: OpenMode, force: Boolean): IOError?

  suspend fun move(documentId: UID, target: FileAddress, allowOverwrite: Boolean): IOError?

  /** Saves every document with unsaved edits. */
  suspend fun autoSaveAll()

  companion object : RemoteApiDescriptor<DocumentApi>(DocumentApi::class)
}

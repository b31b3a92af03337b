package fleet.workspace.undo

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.FileViewUndoLog
import fleet.util.UID

/** One change a global command asks for: of a file, a document, or the file tree. */
sealed class ModificationRequest

/** A change of one file's content, applied on disk. */
sealed class FileModificationRequest : ModificationRequest() {
  /**
   * Consecutive changes are merged only when this address matches.
   */
  abstract val fileAddress: FileAddress
}

/** Content changes of one file in order: the file is expected to hold the first one's content before and gets the last one's after. */
data class ConsequentContentChanges(override val fileAddress: FileAddress, val changes: List<ContentChange>) : FileModificationRequest() {
  /**
   * Only the log's ContentChange entries are kept, in log order.
   */
  constructor(fileAddress: FileAddress, log: FileViewUndoLog) : this(fileAddress, log.entries.filterIsInstance<ContentChange>())
}

/** An edit of an open document, written against one of its versions; [userTime] is when its user made it. */
data class DocumentOperationRequest(val document: UID, val operation: VersionedOperation, val userTime: Long? = null) : ModificationRequest()

/** An edit of a file's current text. */
data class FileOperationRequest(val fileAddress: FileAddress, val operation: Operation) : ModificationRequest()

/**
 * Never counted as a no-op, even when both addresses are equal.
 */
data class FileMoveRequest(val fromAddress: FileAddress, val toAddress: FileAddress) : ModificationRequest()

/**
 * Always a no-op, so ignoreDiff drops it.
 */
data object EmptyModificationRequest : ModificationRequest()

/** Why a request was not applied: a retriable problem carries the request to try instead. */
sealed class FileModificationProblem {
  /**
   * Not a NonRetriableProblem, so it never appears among the failures applyModification answers.
   */
  data class RetriableProblem(val updatedRequest: ModificationRequest) : FileModificationProblem()

  sealed class NonRetriableProblem : FileModificationProblem() {
    abstract val message: String
  }

  data class Error(override val message: String) : NonRetriableProblem()

  data class FsError(val error: IOError) : NonRetriableProblem() {
    override val message: String get() = error.message
  }

  data class NonResolvableConflict(override val message: String) : NonRetriableProblem()

  data object UnknownInitialState : NonRetriableProblem() {
    override val message: String get() = "the expected content is not in the file's history"
  }

  data class DocumentExpired(val documentId: UID) : NonRetriableProblem() {
    override val message: String get() = "document $documentId no longer exists"
  }
}

/** Strict: the first request that fails stops the command. Arbitrary: failures are reported and the rest goes on. */
enum class UndoGroupPriority { Strict, Arbitrary }

/** Decides which requests go into a log. */
fun interface LogContentProcessor {
  fun accepts(request: ModificationRequest): Boolean

  companion object {
    val acceptAllProcessor = LogContentProcessor { true }
  }
}

/**
 * Thrown by Strict application on the first failure.
 */
class UndoException(message: String, cause: Throwable? = null) : Exception(message, cause)

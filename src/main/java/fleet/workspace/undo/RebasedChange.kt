/*
 * Holds a file modification request that carries replacement text and its charset.
 */
package fleet.workspace.undo

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.workspace.document.ContentStorageApi

/**
 * The expected handle may be null, and equality compares all four fields.
 */
data class RebasedChange(override val fileAddress: FileAddress, val expected: ContentStorageApi.BlobObjectHandle?, val rebased: String, val charset: DetectedCharset):
  FileModificationRequest()

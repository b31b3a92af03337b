// Stand-in for the larger product's global undo model accessor (property form).
package fleet.common.document

import fleet.common.user.UserEntity

val UserEntity.globalUndoModel: GlobalUndoModel get() = getGlobalUndoModel()

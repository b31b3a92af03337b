/*
 * A single object implementing WorkspaceRootApi that adds no members of its own.
 */
package fleet.workspace.project

import fleet.api.WorkspaceRootApi

object WorkspaceRootApiImpl : WorkspaceRootApi

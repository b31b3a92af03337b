/*
 * Deserializes WorkspaceOptions from JSON and accepts older property names and shapes by rewriting
 * the object before the generated serializer reads it.
 */
package fleet.workspace

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

object WorkspaceOptionsSerializer : JsonTransformingSerializer<WorkspaceOptions>(WorkspaceOptions.serializer()) {

  // Input data example:
  // {
  //   "projectDir": "/path/to/project",
  //   "warmup": "true,intellij"
  // }
  override fun transformDeserialize(element: JsonElement): JsonElement {
    // Input that is not an object fails with IllegalStateException.
    check(element is JsonObject) { "WorkspaceOptions must be a JsonObject" }
    return buildJsonObject {
      element.forEach { propName, value ->
        when (propName) {
          // transform projectDir into projectDirs
          "projectDir" -> {
            // For example, "/a" becomes ["/a"] and null becomes an empty array.
            put("projectDirs", JsonArray(listOfNotNull(if (value is JsonNull) null else value)))
          }
          "systemsToWarmup" -> {
            put("providersToWarmup", value)
          }
          // comma-separated list of providers
          "warmup" -> {
            // For example, "true,intellij" becomes ["true","intellij"]. If systemsToWarmup also
            // appears, whichever key comes later overwrites providersToWarmup.
            put("providersToWarmup", value.splitStringToJsonArray())
          }
          // older name of the "enableSmartMode" property
          "startBackend" -> {
            put("enableSmartMode", value)
          }
          // otherwise, just copy the property
          else -> put(propName, value)
        }
      }
    }
  }

  /**
   * Parts are not trimmed, so "a, b" yields " b", and an empty string yields [""]. A value that is
   * not a primitive throws.
   */
  private fun JsonElement.splitStringToJsonArray(): JsonArray = JsonArray(jsonPrimitive.content.split(",").map { JsonPrimitive(it) })
}

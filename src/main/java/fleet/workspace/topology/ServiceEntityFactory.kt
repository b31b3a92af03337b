/*
 * Builds the ServiceEntity for one API capability of a provider; ChangeApplier runs it through
 * withPartOf.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import kotlinx.serialization.json.JsonObject

internal class ServiceEntityFactory(
  private val serviceDescription: ApiInstanceDescription,
  private val apiFqn: ApiFqn,
  private val provider: ServiceProviderEntity,
) : (ChangeScope) -> ServiceEntity {
  /**
   * Missing meta becomes an empty JsonObject, so the entity always receives a non-null meta value.
   */
  override operator fun invoke(changeScope: ChangeScope): ServiceEntity =
    ServiceEntity(changeScope, serviceDescription.instanceId, apiFqn, serviceDescription.meta ?: JsonObject(mapOf()), provider)
}

// Stand-in for the larger product's entity migration: every entity of a legacy type is mapped to
// its replacement and then deleted.
package fleet.common.migration

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

fun <E : Entity, R> migrate(scope: ChangeScope, legacyType: EntityType<E>, mapper: (E) -> R): List<R> =
  legacyType.all().map { legacy -> mapper(legacy).also { scope.delete(legacy) } }

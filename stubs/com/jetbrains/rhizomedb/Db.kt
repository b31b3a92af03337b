// Stand-in for the entity database of the larger product: one in-memory store per process,
// entities by eid with attribute values, refs with cascade deletes, reads from anywhere.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

/** One attribute of entities of type [E], holding values of type [T]. */
abstract class Attribute<E : Entity, T>(val name: String,
                                        val serializer: KSerializer<T>?,
                                        val indexing: Indexing,
                                        val flags: Set<RefFlags>) {
  operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
    DB.currentChange().set(thisRef, this, value)
  }

  override fun toString(): String = name
}

class ValueAttribute<E : Entity, T>(name: String, serializer: KSerializer<T>?, indexing: Indexing)
  : Attribute<E, T>(name, serializer, indexing, emptySet()) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = DB.get(thisRef.eid, this) as T
}

/** A reference attribute; the referenced type is taken from the property that reads it. */
class RefAttribute<E : Entity>(name: String, flags: Set<RefFlags>) : Attribute<E, Entity?>(name, null, Indexing.INDEXED, flags) {
  @Suppress("UNCHECKED_CAST")
  operator fun <R : Entity?> getValue(thisRef: Entity, property: KProperty<*>): R = DB.get(thisRef.eid, this) as R
}

open class Attributes<E : Entity>(val entityTypeName: String) {
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): ValueAttribute<E, T> =
    ValueAttribute(qualified(name), serializer, indexing)

  @Suppress("UNCHECKED_CAST")
  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): ValueAttribute<E, T?> =
    ValueAttribute(qualified(name), serializer as KSerializer<T?>, indexing)

  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): ValueAttribute<E, T> =
    ValueAttribute(qualified(name), null, indexing)

  fun requiredRef(name: String, vararg flags: RefFlags): RefAttribute<E> = RefAttribute(qualified(name), flags.toSet())

  fun optionalRef(name: String, vararg flags: RefFlags): RefAttribute<E> = RefAttribute(qualified(name), flags.toSet())

  private fun qualified(name: String) = "$entityTypeName/$name"
}

fun entityModule(kClass: KClass<*>): String = kClass.java.packageName

open class EntityType<E : Entity>(val entityTypeIdent: String, val module: String, val factory: (EID) -> E)
  : Attributes<E>(entityTypeIdent) {
  constructor(kClass: KClass<E>, factory: (EID) -> E) : this(kClass.java.name, entityModule(kClass), factory)

  /** Fills what every new entity of this type gets, before its builder runs. */
  open fun initial(builder: EntityBuilder) {}

  fun all(): Set<E> = DB.all(this)
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()
  override fun toString(): String = entityTypeIdent
}

/** Builder handed to `new`: takes both `it[attr] = v` and `this[attr] = v`. */
class EntityBuilder internal constructor(internal val values: MutableMap<Attribute<*, *>, Any?>) {
  operator fun <T> set(attribute: Attribute<*, T>, value: T?) {
    if (value == null) values.remove(attribute) else values[attribute] = value
  }
}

interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, build: EntityBuilder.(EntityBuilder) -> Unit = {}): E
  fun delete(entity: Entity)
  fun <T> set(entity: Entity, attribute: Attribute<*, T>, value: T)
  /**
   * Ignores part in this stub and just runs f on the same scope, unlike rhizomedb, where entities
   * created inside f are placed in that partition.
   */
  fun <T> withDefaultPart(part: Int, f: ChangeScope.() -> T): T = f()
  fun <T> withPartOf(owner: Entity, f: ChangeScope.() -> T): T
  fun onCompleteHook(hook: () -> Unit)

  // The bound order makes this erase to Object, apart from set(entity, attribute, value).
  operator fun <X, T> X.set(attribute: Attribute<*, T>, value: T) where X : Any, X : Entity = set(this, attribute, value)
}

private class EntityRecord(val type: EntityType<*>, val values: MutableMap<Attribute<*, *>, Any?>, var partOf: EID?)

/**
 * The store. Writes go through [ChangeScope]s that [write] serialises; [version] moves after every
 * write so that reactive readers re-evaluate.
 */
object DB {
  private val lock = Any()
  private val entities = LinkedHashMap<EID, EntityRecord>()
  private val handles = HashMap<EID, Entity>()
  private var nextEid = 1
  private val current = ThreadLocal<ChangeScope?>()
  val version = MutableStateFlow(0L)

  /** Forgets every entity: a new kernel starts from an empty store. */
  fun reset(): Unit = synchronized(lock) {
    entities.clear()
    handles.clear()
  }

  fun currentChange(): ChangeScope = current.get() ?: error("Not inside a change")

  fun get(eid: EID, attribute: Attribute<*, *>): Any? = synchronized(lock) {
    val record = entities[eid] ?: error("Entity $eid does not exist (reading $attribute)")
    record.values[attribute]
  }

  fun getOrNull(eid: EID, attribute: Attribute<*, *>): Any? = synchronized(lock) { entities[eid]?.values?.get(attribute) }

  fun exists(eid: EID): Boolean = synchronized(lock) { entities.containsKey(eid) }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): Set<E> = synchronized(lock) {
    entities.entries.filter { it.value.type === type }.mapTo(LinkedHashSet()) { handles[it.key] as E }
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> lookup(attribute: Attribute<E, *>, value: Any?): Set<E> = synchronized(lock) {
    entities.entries.filter { it.value.values[attribute] == value }.mapTo(LinkedHashSet()) { handles[it.key] as E }
  }

  /** Runs [f] as one transaction; nested writes join the enclosing one. */
  fun <T> write(f: ChangeScope.() -> T): T {
    current.get()?.let { return it.f() }
    val hooks = ArrayList<() -> Unit>()
    val result = synchronized(lock) {
      val scope = Scope(hooks)
      current.set(scope)
      try {
        scope.f()
      }
      finally {
        current.set(null)
      }
    }
    version.value = version.value + 1
    hooks.forEach { it() }
    return result
  }

  private class Scope(val hooks: MutableList<() -> Unit>) : ChangeScope {
    var owner: EID? = null

    override fun <E : Entity> new(type: EntityType<E>, build: EntityBuilder.(EntityBuilder) -> Unit): E {
      val values = LinkedHashMap<Attribute<*, *>, Any?>()
      EntityBuilder(values).let { type.initial(it); it.build(it) }
      for ((attribute, value) in values) {
        if (attribute.indexing == Indexing.UNIQUE || RefFlags.UNIQUE in attribute.flags) {
          check(entities.values.none { it.values[attribute] == value }) { "Unique $attribute violated by $value" }
        }
      }
      val eid = nextEid++
      entities[eid] = EntityRecord(type, values, owner)
      val entity = type.factory(eid)
      handles[eid] = entity
      return entity
    }

    override fun delete(entity: Entity) {
      val record = entities.remove(entity.eid) ?: return
      handles.remove(entity.eid)
      val cascade = LinkedHashSet<EID>()
      for ((attribute, value) in record.values) {
        if (RefFlags.CASCADE_DELETE in attribute.flags && value is Entity) cascade.add(value.eid)
      }
      for ((eid, other) in entities) {
        if (other.partOf == entity.eid) cascade.add(eid)
        for ((attribute, value) in other.values) {
          if (RefFlags.CASCADE_DELETE_BY in attribute.flags && value is Entity && value.eid == entity.eid) cascade.add(eid)
        }
      }
      for (eid in cascade) handles[eid]?.let { delete(it) }
    }

    /**
     * Writes the value with no uniqueness check in this stub, so a UNIQUE attribute can get a
     * duplicate value through set; only new checks uniqueness here, while rhizomedb rejects a
     * duplicate unique value on every write.
     */
    override fun <T> set(entity: Entity, attribute: Attribute<*, T>, value: T) {
      val record = entities[entity.eid] ?: error("Entity ${entity.eid} does not exist (writing $attribute)")
      if (value == null) record.values.remove(attribute) else record.values[attribute] = value
    }

    override fun <T> withPartOf(owner: Entity, f: ChangeScope.() -> T): T {
      val previous = this.owner
      this.owner = owner.eid
      try {
        return f()
      }
      finally {
        this.owner = previous
      }
    }

    override fun onCompleteHook(hook: () -> Unit) {
      hooks.add(hook)
    }
  }
}

fun <E : Entity, T> entity(attribute: Attribute<E, T>, value: T): E? = DB.lookup(attribute, value).firstOrNull()

fun <E : Entity, T> entities(attribute: Attribute<E, T>, value: T): Set<E> = DB.lookup(attribute, value)

fun Entity.exists(): Boolean = DB.exists(eid)

@JvmName("entityExists")
fun exists(entity: Entity): Boolean = entity.exists()

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getOptional(attribute: Attribute<*, T>): T? = DB.getOrNull(eid, attribute) as T?

@Suppress("UNCHECKED_CAST")
operator fun <T> Entity.get(attribute: Attribute<*, T>): T = DB.get(eid, attribute) as T

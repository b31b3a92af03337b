// Stand-in for the text engine's operations of the larger product: an edit as a run of retain,
// delete and insert steps, deduced from two texts, applied, inverted, composed and rebased.
package andel.operation

import andel.editor.SimpleDocumentState
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Op {
  abstract val length: Int

  @Serializable @SerialName("retain")
  data class Retain(val len: Int) : Op() {
    override val length: Int get() = len
  }

  /** Deletes carry the deleted text, so an operation can be inverted. */
  @Serializable @SerialName("delete")
  data class Delete(val text: String) : Op() {
    override val length: Int get() = text.length
  }

  @Serializable @SerialName("insert")
  data class Insert(val text: String) : Op() {
    override val length: Int get() = text.length
  }
}

@Serializable
data class Operation(val ops: List<Op>) {
  /** The length of the text this operation applies to. */
  val lengthBefore: Int get() = ops.sumOf { if (it is Op.Insert) 0 else it.length }
  val lengthAfter: Int get() = ops.sumOf { if (it is Op.Delete) 0 else it.length }

  fun apply(text: CharSequence): String {
    require(text.length == lengthBefore) { "operation for a text of ${lengthBefore} chars applied to ${text.length} chars" }
    val result = StringBuilder()
    var pos = 0
    for (op in ops) {
      when (op) {
        is Op.Retain -> result.append(text, pos, pos + op.len)
        is Op.Insert -> result.append(op.text)
        is Op.Delete -> require(text.regionMatches(pos, op.text, 0, op.length)) { "deleted text does not match at $pos" }
      }
      if (op !is Op.Insert) pos += op.length
    }
    return result.toString()
  }

  fun inverse(): Operation = Operation(ops.map {
    when (it) {
      is Op.Retain -> it
      is Op.Insert -> Op.Delete(it.text)
      is Op.Delete -> Op.Insert(it.text)
    }
  })

  companion object {
    fun retain(length: Int): Operation = Operation(listOf(Op.Retain(length)))

    /** The edit turning [old] into [new]: a line diff, each replaced block narrowed to the chars that differ. */
    fun deduceOperation(old: String, new: String): Operation {
      val a = lines(old)
      val b = lines(new)
      val builder = Builder()
      var i = 0
      var j = 0
      fun replace(toI: Int, toJ: Int) {
        val s = a.subList(i, toI).joinToString("")
        val t = b.subList(j, toJ).joinToString("")
        val prefix = s.commonPrefixWith(t).length
        val suffix = s.substring(prefix).commonSuffixWith(t.substring(prefix)).length
        builder.add(Op.Retain(prefix))
        builder.add(Op.Delete(s.substring(prefix, s.length - suffix)))
        builder.add(Op.Insert(t.substring(prefix, t.length - suffix)))
        builder.add(Op.Retain(suffix))
      }
      for ((x, y) in matchingLines(a, b)) {
        replace(x, y)
        builder.add(Op.Retain(a[x].length))
        i = x + 1
        j = y + 1
      }
      replace(a.size, b.size)
      return builder.build()
    }
  }

  /** Collects steps, dropping empty ones, merging neighbours of one kind, deletes before inserts. */
  internal class Builder {
    private val ops = ArrayList<Op>()

    fun add(op: Op) {
      if (op.length == 0) return
      val last = ops.lastOrNull()
      when {
        op is Op.Delete && last is Op.Insert -> {
          ops.removeAt(ops.size - 1)
          add(op)
          ops.add(last)
        }
        op is Op.Retain && last is Op.Retain -> ops[ops.size - 1] = Op.Retain(last.len + op.len)
        op is Op.Insert && last is Op.Insert -> ops[ops.size - 1] = Op.Insert(last.text + op.text)
        op is Op.Delete && last is Op.Delete -> ops[ops.size - 1] = Op.Delete(last.text + op.text)
        else -> ops.add(op)
      }
    }

    fun build(): Operation = Operation(ops.toList())
  }
}

private fun lines(text: String): List<String> {
  val result = ArrayList<String>()
  var start = 0
  while (start < text.length) {
    val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
    result.add(text.substring(start, end))
    start = end
  }
  return result
}

/** Index pairs of a longest common subsequence of [a] and [b], in order (Myers' diff). */
private fun <T> matchingLines(a: List<T>, b: List<T>): List<Pair<Int, Int>> {
  val n = a.size
  val m = b.size
  val max = n + m
  val v = IntArray(2 * max + 2)
  val trace = ArrayList<IntArray>()
  search@ for (d in 0..max) {
    trace.add(v.copyOf())
    for (k in -d..d step 2) {
      var x = if (k == -d || (k != d && v[max + k - 1] < v[max + k + 1])) v[max + k + 1] else v[max + k - 1] + 1
      var y = x - k
      while (x < n && y < m && a[x] == b[y]) {
        x++
        y++
      }
      v[max + k] = x
      if (x >= n && y >= m) break@search
    }
  }
  val result = ArrayList<Pair<Int, Int>>()
  var x = n
  var y = m
  for (d in trace.size - 1 downTo 0) {
    val vd = trace[d]
    val k = x - y
    val prevK = if (k == -d || (k != d && vd[max + k - 1] < vd[max + k + 1])) k + 1 else k - 1
    val prevX = vd[max + prevK]
    val prevY = prevX - prevK
    while (x > prevX && y > prevY) {
      x--
      y--
      result.add(x to y)
    }
    x = prevX
    y = prevY
  }
  return result.asReversed()
}

/** Walks the steps of an operation, handing out pieces of them. */
private class Steps(private val ops: List<Op>) {
  private var index = 0
  private var offset = 0

  val current: Op? get() = ops.getOrNull(index)
  val remaining: Int get() = current!!.length - offset

  fun take(count: Int): Op {
    val op = current!!
    val piece = when (op) {
      is Op.Retain -> Op.Retain(count)
      is Op.Insert -> Op.Insert(op.text.substring(offset, offset + count))
      is Op.Delete -> Op.Delete(op.text.substring(offset, offset + count))
    }
    offset += count
    if (offset == op.length) {
      index++
      offset = 0
    }
    return piece
  }

  fun takeRest(): Op = take(remaining)
}

fun isIdentity(operation: Operation): Boolean = operation.ops.all { it is Op.Retain || it.length == 0 }

@JvmName("isIdentityExt")
fun Operation.isIdentity(): Boolean = isIdentity(this)

/** Drops empty steps and merges neighbouring ones, so equal edits compare equal. */
fun Operation.normalizeHard(): Operation = Operation.Builder().also { b -> ops.forEach(b::add) }.build()

/** The single operation doing [first] and then [second]. */
fun compose(first: Operation, second: Operation): Operation {
  val a = Steps(first.ops)
  val b = Steps(second.ops)
  val out = Operation.Builder()
  while (a.current != null || b.current != null) {
    when {
      a.current is Op.Delete -> out.add(a.takeRest())
      b.current is Op.Insert -> out.add(b.takeRest())
      a.current == null || b.current == null -> error("composing operations of mismatched lengths")
      else -> {
        val n = minOf(a.remaining, b.remaining)
        val x = a.take(n)
        val y = b.take(n)
        when {
          y is Op.Retain -> out.add(x)
          x is Op.Retain -> out.add(y)
          // an insert of the first that the second deletes leaves nothing
        }
      }
    }
  }
  return out.build()
}

/**
 * [operation], written against the same text as [applied], rewritten to apply after [applied].
 * Inserts at one position put [operation]'s text first; text both delete is deleted once.
 */
fun transform(operation: Operation, applied: Operation): Operation {
  val a = Steps(operation.ops)
  val b = Steps(applied.ops)
  val out = Operation.Builder()
  while (a.current != null || b.current != null) {
    when {
      a.current is Op.Insert -> out.add(a.takeRest())
      b.current is Op.Insert -> out.add(Op.Retain(b.takeRest().length))
      a.current == null || b.current == null -> error("rebasing operations of mismatched lengths")
      else -> {
        val n = minOf(a.remaining, b.remaining)
        val x = a.take(n)
        if (b.take(n) is Op.Retain) out.add(x)
      }
    }
  }
  return out.build()
}

/** An operation together with the edit log position of the text it was written against. */
data class CapturedOperation(val timestamp: Long, val operation: Operation)

/** Rewrites a captured operation over every edit logged since its timestamp, for the current text. */
fun rebase(document: SimpleDocumentState, operation: CapturedOperation): Operation =
  document.editLog.edits.drop(operation.timestamp.toInt()).fold(operation.operation, ::transform)

/** The edits a text went through, in order, each with its id. */
@Serializable
data class EditLog(val edits: fleet.util.bifurcan.List<Operation>, val editIds: fleet.util.bifurcan.List<UID>) {
  init {
    require(edits.size == editIds.size) { "one id per edit expected" }
  }

  fun append(operation: Operation, id: UID = UID.random()): EditLog = EditLog(edits.addLast(operation), editIds.addLast(id))

  companion object {
    fun empty(): EditLog = EditLog(fleet.util.bifurcan.List.empty(), fleet.util.bifurcan.List.empty())
  }
}

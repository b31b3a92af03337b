// Stand-in for the larger product's logging facade: writes INFO and above to standard error;
// DEBUG and TRACE when the system property fleet.log.debug is set.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  private val debug = System.getProperty("fleet.log.debug") != null

  private fun log(level: String, message: Any?, t: Throwable? = null) {
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }

  fun trace(message: () -> Any?) { if (debug) log("TRACE", message()) }
  fun debug(message: String) { if (debug) log("DEBUG", message) }
  fun debug(message: () -> Any?) { if (debug) log("DEBUG", message()) }
  fun info(message: String) = log("INFO", message)
  fun info(message: () -> Any?) = log("INFO", message())
  fun warn(message: String) = log("WARN", message)
  fun warn(message: () -> Any?) = log("WARN", message())
  fun warn(t: Throwable, message: () -> Any?) = log("WARN", message(), t)
  fun error(message: () -> Any?) = log("ERROR", message())
  fun error(t: Throwable, message: String) = log("ERROR", message, t)
  fun error(t: Throwable, message: () -> Any?) = log("ERROR", message(), t)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.java.name)
}

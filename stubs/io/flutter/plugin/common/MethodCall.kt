// Stand-in for the Flutter engine's MethodCall (the host is not part of this project): a method
// name with its arguments, as Dart sends them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler, hands the
// host's (Dart's) calls to it, and hands each call the app makes to the host's listener.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What Dart receives: the channel's name and the call that the app invoked on it. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from Dart: no handler on the channel answers notImplemented, as the engine does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun toDart(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }
}

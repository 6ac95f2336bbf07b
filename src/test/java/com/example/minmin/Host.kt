package com.example.minmin

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/** Plays the Dart side against a started MainActivity: sends calls and keeps those that come back. */
class Host(link: String? = null) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).setData(link?.let(Uri::parse)),
    )
    val activity: MainActivity get() = controller.get()
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** The calls that came back from the app, as "channel method" with their arguments. */
    val received = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        Device.committed.clear()
        controller.create()
        messenger.dartListener = { channel, call ->
            received += "$channel ${call.method}" to call.arguments
            println("app -> $channel ${call.method} ${call.arguments}")
        }
        controller.start().postCreate(null).resume().visible()
        shadowMainLooper().idle()
    }

    /**
     * Sends a call as Dart does and answers what came back: success(...), error(...) or
     * notImplemented. The calls kept from the app start anew with it.
     */
    fun call(channel: String, method: String, arguments: Any? = null): String {
        received.clear()
        var answer = "no answer"
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success($result)" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error($errorCode, $errorMessage)"
            }
            override fun notImplemented() { answer = "notImplemented" }
        }
        messenger.send(channel, MethodCall(method, arguments), result)
        shadowMainLooper().idle()
        return answer
    }

    fun update(method: String, arguments: Any? = null) = call(UPDATE, method, arguments)

    fun native(method: String, arguments: Any? = null) = call(NATIVE, method, arguments)

    /** Runs the main looper until [done], as the app's own threads post to it. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowMainLooper().idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("the app did not settle in $timeoutMs ms")
    }

    /** Waits until one of [methods] comes back from the app; answers its arguments. */
    fun await(vararg methods: String): Any? {
        val find = { received.lastOrNull { (name, _) -> name.substringAfter(' ') in methods } }
        settle { find() != null }
        return find()!!.second
    }

    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    companion object {
        const val UPDATE = "com.example.minmin/app_update"
        const val NATIVE = "com.example.minmin/native"

        /** Dart's arguments from JSON text: maps, lists, strings, numbers, booleans and null. */
        fun fromJson(text: String): Any? = plain(JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}

/*
 * Hosts the Flutter UI and wires two method channels into native code. The update channel passes
 * every call to an AppUpdateInstaller, which also gets this activity's resume and destroy. The
 * native channel handles payment links, external apps, H5 events and attribution lookups.
 * RegistrationAttributionParams captures deep-link data from the launch intent and from each new
 * intent. Its listener pushes fresh params back to Dart on the main thread.
 */
package com.example.minmin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Stays null until the engine is configured, so the resume and destroy calls do nothing before
     * then.
     */
    private var appUpdateInstaller: AppUpdateInstaller? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val updateChannel = MethodChannel(messenger, UPDATE_CHANNEL)
        val installer = AppUpdateInstaller(this, updateChannel)
        appUpdateInstaller = installer
        updateChannel.setMethodCallHandler(installer::handle)

        val router = ExternalAppRouter(this)
        val nativeChannel = MethodChannel(messenger, NATIVE_CHANNEL)
        // Any argument that is not a String becomes null: the two URL methods then get an empty
        // string, while trackH5Event gets the null itself.
        nativeChannel.setMethodCallHandler { call, result ->
            val argument = call.arguments as? String
            when (call.method) {
                "openPaymentUrl" -> result.success(router.openPaymentUrl(argument.orEmpty()))
                "openExternalApp" -> result.success(router.openFromJson(argument.orEmpty()))
                "trackH5Event" -> result.success(Pak9AdjustEventTracker.track(this, argument))
                "getRegistrationAttributionParams" ->
                    result.success(RegistrationAttributionParams.get(this))
                else -> result.notImplemented()
            }
        }
        // Flutter requires invokeMethod on the platform thread, so the listener posts to the main
        // looper whatever thread calls it.
        val mainHandler = Handler(Looper.getMainLooper())
        RegistrationAttributionParams.listener = { params ->
            mainHandler.post { nativeChannel.invokeMethod("onRegistrationAttributionParams", params) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RegistrationAttributionParams.capture(this, intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent calls on the newest link rather than
        // the launch one.
        setIntent(intent)
        RegistrationAttributionParams.capture(this, intent.data)
    }

    override fun onResume() {
        super.onResume()
        appUpdateInstaller?.onHostResume()
    }

    override fun onDestroy() {
        // Disposed before super, so session results that arrive later produce no Dart events (see
        // destroyReleasesTheInstaller).
        appUpdateInstaller?.dispose()
        super.onDestroy()
    }

    private companion object {
        const val UPDATE_CHANNEL = "com.example.minmin/app_update"
        const val NATIVE_CHANNEL = "com.example.minmin/native"
    }
}

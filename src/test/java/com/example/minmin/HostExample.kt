package com.example.minmin

import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The host's example: starts MainActivity (with -Dlink as the launch intent's data) and plays Dart,
 * sending each line "<channel> <method> <JSON arguments>" of -Dcalls and printing what comes back.
 * An install without a path installs the last download, as the Dart side does.
 * Not a test: run it with `mvn -q test -Dtest=HostExample -Dcalls=FILE [-Dlink=URI]`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.SigningPackageManager::class, Device.Session::class])
class HostExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host(System.getProperty("link")?.takeIf { it.isNotBlank() })
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        var downloaded: Any? = null
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val (name, method, json) = (line.trim().split(Regex("\\s+"), limit = 3) + "null").take(3)
            var arguments = Host.fromJson(json)
            if (method == "install" && arguments is Map<*, *> && "path" !in arguments) {
                arguments = arguments + ("path" to downloaded)
            }
            println("dart -> $name $method $arguments")
            val answer = host.call(if (name == "native") Host.NATIVE else Host.UPDATE, method, arguments)
            println("answer: $answer")
            if (method == "download" && answer.startsWith("success")) {
                val done = host.await("onDownloadComplete", "onDownloadError")
                downloaded = (done as Map<*, *>)["path"] ?: downloaded
            }
            if (method == "install" && answer.startsWith("success")) {
                host.settle {
                    Device.committed.isNotEmpty() || shadowOf(host.activity).peekNextStartedActivity() != null ||
                        host.received.any { it.first.endsWith("onInstallError") }
                }
                if (Device.committed.isNotEmpty()) Device.finishSessions(PackageInstaller.STATUS_SUCCESS)
            }
            host.settle { true }
            host.startedActivities().forEach { println("started activity: ${it.action} ${it.data} ${it.`package`}") }
        }
    }
}

/*
 * Exercises AppUpdateInstaller through the update channel of a started MainActivity, against a
 * loopback HttpServer whose reply each test scripts through respond and whose requests are all
 * recorded. The Device shadows read signer certificates from the APK and hold install sessions
 * open until finishSessions ends them. Downloads use cacheDir/updates, named
 * pak9-<versionCode>.apk with a .part partial alongside. Tests seed those files to drive reuse,
 * resume and cleanup. Calls return their immediate answer as text, and results that arrive later
 * are awaited as events.
 */
package com.example.minmin

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.SigningPackageManager::class, Device.Session::class])
class AppUpdateInstallerTest {
    private val apk = javaClass.getResourceAsStream("/update.apk")!!.readBytes()
    /**
     * The lowercase hex digest the download must match, two digits per byte, so byte 0x0a becomes
     * "0a".
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val host = Host()
    private val requests = mutableListOf<HttpExchange>()
    /**
     * The default reply is the whole APK with 200. Tests swap in scripts that return 503, 206 or
     * 416.
     */
    private var respond: (HttpExchange) -> Unit = { send(it, 200, apk) }
    /**
     * Port 0 lets the OS pick a free port, and url reads the chosen one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Exchanges run on the server's threads while the test reads requests, so appends are
        // synchronized.
        createContext("/") { exchange -> synchronized(requests) { requests += exchange }; respond(exchange) }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/update.apk"
    /**
     * Created up front so tests can seed partial or finished files before their first download.
     */
    private val updates = File(host.activity.cacheDir, "updates").apply { mkdirs() }

    @After
    fun stopServer() = server.stop(0)

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        // A length of -1 tells HttpServer there is no body; 0 would switch it to chunked encoding.
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun download(versionCode: Int = 2, hash: String = sha256): Any? {
        // The call itself only answers success(null); the outcome comes later as one of the two
        // events.
        assertEquals("success(null)", host.update("download", mapOf("url" to url, "sha256" to hash, "versionCode" to versionCode)))
        return host.await("onDownloadComplete", "onDownloadError")
    }

    /** The APK where a download leaves it. */
    private fun downloaded() = File(updates, "pak9-2.apk").apply { writeBytes(apk) }

    private fun install(signer: String? = SIGNER, file: File = downloaded()): String {
        // Grants the install permission first; without it the install ends in permission_denied.
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        return host.update("install", mapOf("path" to file.path, "signatureSha256" to signer))
    }

    private fun installError(signer: String? = SIGNER, file: File = downloaded()): Any? {
        install(signer, file)
        // Install failures arrive as an onInstallError event whose arguments map carries a code.
        return (host.await("onInstallError") as Map<*, *>)["code"]
    }

    @Test
    fun canInstallPackagesAnswersTheInstallPermission() {
        assertEquals("success(false)", host.update("canInstallPackages"))
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("success(true)", host.update("canInstallPackages"))
    }

    @Test
    fun openInstallPermissionSettingsStartsTheScreenForThisApp() {
        assertEquals("success(null)", host.update("openInstallPermissionSettings"))
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals(Uri.parse("package:com.example.minmin"), started.data)
    }

    @Test
    fun downloadCompletesWithTheVerifiedFile() {
        val path = (download() as Map<*, *>)["path"] as String
        assertArrayEquals(apk, File(path).readBytes())
        assertEquals("pak9-2.apk", File(path).name)
        // The last progress event reports received equal to total, both the fixture size.
        assertTrue(host.received.any { it.first.endsWith("onVerifying") })
        assertEquals(mapOf("received" to apk.size.toLong(), "total" to apk.size.toLong()),
            host.received.last { it.first.endsWith("onDownloadProgress") }.second)
    }

    @Test
    fun downloadRejectsMissingArgumentsAndWrongHashes() {
        assertEquals("error(invalid_argument, url/sha256 missing)", host.update("download", mapOf("sha256" to sha256)))
        assertEquals("error(invalid_argument, url/sha256 missing)", host.update("download", mapOf("url" to url)))
        // The hash "00" never matches, and a mismatch must leave neither the partial nor the final
        // file.
        assertEquals("hash_mismatch", (download(hash = "00") as Map<*, *>)["code"])
        assertFalse(File(updates, "pak9-2.apk.part").exists())
        assertFalse(File(updates, "pak9-2.apk").exists())
    }

    @Test
    fun downloadResumesRestartsAndDropsStalePartials() {
        // A partial resumed with Range, and If-Range once the server has shown its ETag.
        File(updates, "pak9-3.apk.part").writeBytes(apk.copyOf(1000))
        // The first request gets 503 but shows the ETag, so the retry resumes at byte 1000 and
        // sends If-Range with it.
        respond = {
            it.responseHeaders.add("ETag", "\"v1\"")
            if (requests.size == 1) send(it, 503, ByteArray(0)) else send(it, 206, apk.copyOfRange(1000, apk.size))
        }
        assertArrayEquals(apk, File((download(3) as Map<*, *>)["path"] as String).readBytes())
        assertEquals("bytes=1000-", requests[1].requestHeaders.getFirst("Range"))
        assertEquals(listOf(null, "\"v1\""), requests.map { it.requestHeaders.getFirst("If-Range") })

        // A server that ignores Range sends it all again, which replaces the partial.
        File(updates, "pak9-4.apk.part").writeBytes(ByteArray(1000))
        // A 200 to a ranged request must overwrite the 1000-byte partial; appending to it would
        // break the byte comparison.
        respond = { send(it, 200, apk) }
        assertArrayEquals(apk, File((download(4) as Map<*, *>)["path"] as String).readBytes())

        // 416: the partial belongs to another file; it is dropped and the download starts over.
        File(updates, "pak9-5.apk.part").writeBytes(ByteArray(apk.size + 10))
        // The partial is 10 bytes longer than the APK, so the Range starts past the end. The 416
        // reply drops the partial, and the retry carries no Range.
        requests.clear()
        respond = { if (it.requestHeaders.containsKey("Range")) send(it, 416, ByteArray(0)) else send(it, 200, apk) }
        assertArrayEquals(apk, File((download(5) as Map<*, *>)["path"] as String).readBytes())
        assertEquals(listOf("bytes=${apk.size + 10}-", null), requests.map { it.requestHeaders.getFirst("Range") })
    }

    @Test
    fun downloadReusesAVerifiedFileWithoutTheNetwork() {
        // With the server stopped, a file already matching the hash is returned as is, and no
        // request is made.
        File(updates, "pak9-2.apk").writeBytes(apk)
        server.stop(0)
        assertEquals(File(updates, "pak9-2.apk").path, (download() as Map<*, *>)["path"])
        assertTrue(requests.isEmpty())
    }

    @Test
    fun installCommitsASessionWhoseResultStartsTheConfirmScreen() {
        // Commit only records the status receiver. Ending the sessions with PENDING_USER_ACTION
        // supplies the confirm intent, which the installer starts as a new task.
        assertEquals("success(null)", install())
        host.settle { Device.committed.isNotEmpty() }
        Device.finishSessions(PackageInstaller.STATUS_PENDING_USER_ACTION)
        host.settle { true }
        val confirm = shadowOf(host.activity).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun installChecksFileSignerAndPermission() {
        // The missing file reports storage. An altered first byte or a blank signer reports
        // signature_incompatible.
        assertEquals("storage", installError(file = File(updates, "missing.apk")))
        assertEquals("signature_incompatible", installError(signer = "ab" + SIGNER.drop(2)))
        assertEquals("signature_incompatible", installError(signer = " "))
        install()
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(false)
        // A missing path is refused at once as a call error, not as an event. The uppercase signer
        // call that follows ends in permission_denied, the permission having been revoked.
        assertEquals("error(invalid_argument, path missing)", host.update("install", mapOf("signatureSha256" to SIGNER)))
        host.update("install", mapOf("path" to File(updates, "pak9-2.apk").path, "signatureSha256" to SIGNER.uppercase()))
        assertEquals("permission_denied", (host.await("onInstallError") as Map<*, *>)["code"])
    }

    @Test
    fun sessionResultsReachDart() {
        install()
        host.settle { Device.committed.isNotEmpty() }
        // Each status maps to a Dart outcome; null means success produces no event at all.
        val outcomes = listOf(
            PackageInstaller.STATUS_SUCCESS to null,
            PackageInstaller.STATUS_FAILURE_ABORTED to "onInstallCancelled",
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "signature_incompatible",
            PackageInstaller.STATUS_FAILURE to "unknown",
        )
        for ((status, expected) in outcomes) {
            host.received.clear()
            Device.finishSessions(status)
            host.settle { true }
            // Reads the code from an arguments map, or falls back to the method name, as for
            // onInstallCancelled.
            val got = host.received.singleOrNull()?.let { (name, args) -> (args as? Map<*, *>)?.get("code") ?: name.substringAfter(' ') }
            assertEquals(expected, got)
        }
        host.received.clear()
        // A generic failure whose message names INSTALL_FAILED_UPDATE_INCOMPATIBLE is still
        // reported as signature_incompatible.
        Device.finishSessions(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures differ")
        assertEquals("signature_incompatible", (host.await("onInstallError") as Map<*, *>)["code"])
    }

    // One test: FileProvider keeps its paths for the process, and each test has its own cache.
    @Test
    fun xiaomiInstallOpensTheSystemScreenAndReportsACancelOnResumeOnly() {
        // On this manufacturer no session is committed. The APK opens through a FileProvider
        // content URI with read permission granted, and a later resume counts as a cancel.
        ShadowBuild.setManufacturer("Xiaomi")
        install()
        val view = shadowOf(host.activity).nextStartedActivity
        assertEquals(Uri.parse("content://com.example.minmin.fileprovider/updates/pak9-2.apk"), view.data)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(Device.committed.isEmpty())
        host.controller.pause().resume()
        host.await("onInstallCancelled")

        // Once the installed versionCode reached the APK's, the resume says nothing.
        ShadowBuild.setManufacturer("")
        // The brand alone also selects the system-screen path, since nothing is committed.
        ShadowBuild.setBrand("POCO")
        install()
        shadowOf(host.activity.packageManager).getInternalMutablePackageInfo("com.example.minmin").longVersionCode = 2
        host.received.clear()
        host.controller.pause().resume()
        host.settle { true }
        assertTrue(host.received.isEmpty())
        assertTrue(Device.committed.isEmpty())
    }

    @Test
    fun destroyReleasesTheInstaller() {
        install()
        host.settle { Device.committed.isNotEmpty() }
        // Destroy runs dispose, so ending the sessions afterwards must reach Dart with nothing.
        host.controller.pause().stop().destroy()
        host.received.clear()
        Device.finishSessions(PackageInstaller.STATUS_FAILURE_ABORTED)
        host.settle { true }
        assertTrue(host.received.isEmpty())
    }

    private companion object {
        /**
         * The hex signer digest passed as signatureSha256; tests alter its first byte, blank it or
         * uppercase it.
         */
        const val SIGNER = "66f17175ac3cff3f8d8e366254e727bba643bf550e0d6f1307c9e8ecb04d7d3d"
    }
}

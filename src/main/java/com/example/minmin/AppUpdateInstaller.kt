/*
 * Downloads an app update APK into the cache directory, checks it against an expected SHA-256 hash
 * and signer certificate digest, and installs it, driven by calls from a Flutter MethodChannel.
 * Results go back to Dart as channel callbacks posted on the main thread: progress, verifying,
 * complete and error for the download, and cancelled or error for the install. Downloads and
 * PackageInstaller session writes share one single-thread executor, so they never run at the same
 * time and run in the order they were queued. Session results come back through a
 * runtime-registered broadcast receiver. The intent-based install path is resolved later, when the
 * host calls onHostResume.
 */
package com.example.minmin

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app APK updater.
 *
 * Flow: download to cache with progress (resume-capable) -> verify SHA-256
 * -> verify signer -> PackageInstaller session commit, or the system
 * install UI on Xiaomi/Redmi/POCO devices.
 */
class AppUpdateInstaller(
    private val activity: Activity,
    private val channel: MethodChannel,
) {
    /**
     * Every channel callback is posted here, because channel methods are invoked from the main
     * thread while the work runs on the executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so a queued session install waits until any running download has
     * finished.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by handle before a download is queued and cleared in runDownload's finally block, so at
     * most one download runs at a time.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Non-null while the session-result receiver is registered; registerInstallReceiver uses it to
     * avoid registering twice.
     */
    private var installReceiver: BroadcastReceiver? = null

    // Legacy install flow: whether the install happened is inferred on
    // resume from the installed versionCode.
    private var legacyInstallPending = false
    /**
     * Version code read from the APK handed to the system installer; onHostResume compares the
     * installed version code against it.
     */
    private var legacyInstallVersionCode: Long? = null

    /**
     * Dispatches Dart calls. For "download" and "install" the result is answered at once, and the
     * real outcome arrives later through the notify callbacks.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "canInstallPackages" -> result.success(canInstallPackages())
            "openInstallPermissionSettings" -> {
                openInstallPermissionSettings()
                result.success(null)
            }
            "download" -> {
                val url = call.argument<String>("url")
                // Lowercased so it compares equal to the lowercase hex that sha256Of produces.
                val sha256 = call.argument<String>("sha256")?.lowercase(Locale.ROOT)
                // A missing versionCode falls back to 0, which gives the file names pak9-0.apk and
                // pak9-0.apk.part.
                val versionCode = call.argument<Int>("versionCode") ?: 0
                if (url.isNullOrBlank() || sha256.isNullOrBlank()) {
                    result.error("invalid_argument", "url/sha256 missing", null)
                    return
                }
                // A second download request while one is running is acknowledged with success but
                // does nothing else.
                if (!downloading.compareAndSet(false, true)) {
                    result.success(null)
                    return
                }
                result.success(null)
                // Read as Number so either an Int or a Long value from the codec is accepted; 0
                // turns off the size-based early return in downloadWithResume.
                val expectedSize = call.argument<Number>("expectedSize")?.toLong() ?: 0L
                executor.execute { runDownload(url, sha256, versionCode, expectedSize) }
            }
            "install" -> {
                val path = call.argument<String>("path")
                val signatureSha256 = call.argument<String>("signatureSha256")
                if (path.isNullOrBlank()) {
                    result.error("invalid_argument", "path missing", null)
                    return
                }
                result.success(null)
                // Runs on the calling thread; only the session write is handed to the executor.
                install(File(path), signatureSha256)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * shutdownNow interrupts a running download or session write, and the receiver is unregistered
     * so no later results are delivered.
     */
    fun dispose() {
        executor.shutdownNow()
        unregisterInstallReceiver()
    }

    /**
     * Resolves a pending legacy install attempt: if the installed
     * versionCode is unknown or still below the one the installer was
     * launched for, the install is reported as cancelled. Non-pending
     * resumes are left untouched.
     */
    fun onHostResume() {
        // Only the intent-based install path sets this flag, so resumes after a session install or
        // with nothing pending do nothing.
        if (!legacyInstallPending) return
        val pendingCode = legacyInstallVersionCode
        // The flags are cleared before the check, so each launch of the system installer is judged
        // at most once. For example, with pending 42 and installed 41 a cancel is reported; with
        // installed 42 nothing is sent.
        legacyInstallPending = false
        legacyInstallVersionCode = null
        // Any failure while reading the installed package info yields null, and the install is
        // then reported as cancelled.
        val installedCode = runCatching {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }.getOrNull()
        if (pendingCode == null || installedCode == null || installedCode < pendingCode) {
            notifyPlain("onInstallCancelled")
        }
    }

    // -------------------------------------------------------------------
    // Download + hash
    // -------------------------------------------------------------------

    private fun runDownload(url: String, expectedSha256: String, versionCode: Int, expectedSize: Long) {
        try {
            // Files live under cacheDir/updates; mkdirs simply returns false if the directory
            // already exists.
            val dir = File(activity.cacheDir, UPDATE_DIR).apply { mkdirs() }
            // The file names include the version code, so a partial file can only be resumed by a
            // download for the same version.
            val target = File(dir, "pak9-${versionCode}.apk")
            val partial = File(dir, "pak9-${versionCode}.apk.part")

            // Reuse a fully downloaded file from a previous attempt when the
            // hash still matches.
            if (target.exists() && sha256Of(target) == expectedSha256) {
                notifyComplete(target)
                return
            }
            // A target whose hash no longer matches is discarded so the rename below can replace
            // it.
            target.delete()

            // Stale partials from other versions must not survive.
            dir.listFiles()?.forEach { file ->
                if (file != partial && file != target && file.name.startsWith("pak9-")) {
                    // The current version's .part file is kept so downloadWithResume can continue
                    // it.
                    file.delete()
                }
            }

            // On return the .part file holds the complete body, or at least expectedSize bytes if
            // it already had them.
            downloadWithResume(url, partial, expectedSize)

            notifyVerifying()
            // The hash is computed over the whole file, including bytes from earlier attempts. On
            // a mismatch the partial is deleted, so the next download starts from zero.
            val actual = sha256Of(partial)
            if (actual != expectedSha256) {
                Log.e(TAG, "sha256 mismatch: expected=$expectedSha256 actual=$actual")
                partial.delete()
                notifyError("onDownloadError", "hash_mismatch", "checksum mismatch")
                return
            }
            // The final name appears only after the hash has passed, so an existing target is
            // always a complete, checked download.
            if (!partial.renameTo(target)) {
                notifyError("onDownloadError", "storage", "cannot finalize file")
                return
            }
            notifyComplete(target)
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            // Errors escape here only after downloadWithResume has used up its retries or a local
            // step has failed.
            notifyError("onDownloadError", classifyDownloadError(e), e.message)
        } finally {
            // Runs on every exit, including the early reuse return, so the next download request
            // is accepted.
            downloading.set(false)
        }
    }

    /**
     * Loops until the body is fully written or a third attempt fails. A partial file is resumed
     * with a Range request, and the first ETag seen is sent as If-Range.
     */
    private fun downloadWithResume(url: String, part: File, expectedSize: Long) {
        var etag: String? = null
        var attempt = 0
        while (true) {
            // Every pass counts as an attempt, including restarts after a 416 response.
            attempt++
            val received = if (part.exists()) part.length() else 0L
            // With a known size, a partial that already holds that many bytes is handed on to the
            // hash check without any request.
            if (expectedSize > 0L && received >= expectedSize) return
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", USER_AGENT)
                if (received > 0L) {
                    connection.setRequestProperty("Range", "bytes=$received-")
                    etag?.let { connection.setRequestProperty("If-Range", it) }
                }
                connection.connect()

                // Only the first ETag is kept. Later If-Range headers then make a server whose
                // file has changed send the full body as 200 rather than a mismatched range.
                if (etag == null) etag = connection.getHeaderField("ETag")
                val code = connection.responseCode
                // 416 means the requested start offset is past the server's file. The partial is
                // dropped and the loop reconnects at once, with no sleep.
                if (code == HTTP_RANGE_NOT_SATISFIABLE && received > 0L) {
                    // Stale partial (different file behind the same name).
                    Log.w(TAG, "stale partial file, restarting from scratch")
                    part.delete()
                    etag = null
                    continue
                }
                // 206 only when we asked for a resume; a 200 to a Range
                // request means the server ignored it -> restart from zero.
                val resuming = received > 0L && code == HttpURLConnection.HTTP_PARTIAL
                // In this case resuming is false, so the FileOutputStream below opens without
                // append and truncates the partial, restarting the file from byte 0.
                if (received > 0L && code == HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "server ignored Range, restarting from scratch")
                }
                // Other status codes become IllegalStateException, which classifyDownloadError
                // reports as "unknown" once the retries are used up.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw IllegalStateException("HTTP $code")
                }
                // On a 206, Content-Length covers only the remaining range. For example, 4,000,000
                // bytes already held plus 6,000,000 remaining gives a total of 10,000,000.
                val total = connection.contentLengthLong + if (resuming) received else 0L

                // Appends when resuming and overwrites otherwise, and the start offset keeps the
                // progress figures cumulative.
                connection.inputStream.use { input ->
                    FileOutputStream(part, resuming).use { output ->
                        copyWithProgress(input, output, if (resuming) received else 0L, total)
                    }
                }
                return
            } catch (e: Exception) {
                // Attempts 1 and 2 sleep 1500 ms and then 3000 ms before retrying; a failure on
                // attempt 3 is rethrown to runDownload.
                if (attempt >= 3) throw e
                Log.w(TAG, "download attempt $attempt failed, retrying: ${e.message}")
                Thread.sleep(1500L * attempt)
            } finally {
                // Runs after success, retry and 416 restarts alike, so each attempt closes its own
                // connection.
                runCatching { connection.disconnect() }
            }
        }
    }

    /**
     * Copies the stream in BUFFER_SIZE chunks and reports the cumulative byte count from
     * startOffset.
     */
    private fun copyWithProgress(
        input: InputStream,
        output: FileOutputStream,
        startOffset: Long,
        total: Long,
    ) {
        val buffer = ByteArray(BUFFER_SIZE)
        var written = startOffset
        // Starting at 0 means the first chunk always sends a progress update.
        var lastNotified = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            written += read
            val now = System.currentTimeMillis()
            // Updates are sent at most once per PROGRESS_THROTTLE_MS while copying.
            if (now - lastNotified >= PROGRESS_THROTTLE_MS) {
                lastNotified = now
                notifyProgress(written, total)
            }
        }
        output.flush()
        // A final update is always sent, so Dart sees the end count even when the last chunk fell
        // inside the throttle window.
        notifyProgress(written, total)
    }

    /**
     * IOExceptions, timeouts included, map to "network" unless the message mentions ENOSPC, which
     * maps to "storage". Any other exception, such as the "HTTP 404" IllegalStateException, maps
     * to "unknown".
     */
    private fun classifyDownloadError(e: Exception): String {
        if (e is java.io.IOException) {
            val msg = e.message.orEmpty()
            if (msg.contains("ENOSPC", ignoreCase = true)) return "storage"
            return "network"
        }
        return "unknown"
    }

    // -------------------------------------------------------------------
    // Installation
    // -------------------------------------------------------------------

    private fun canInstallPackages(): Boolean {
        // Before Android O, unknown-source installs were a global setting rather than a per-app
        // permission, so the check passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Opens the per-app unknown-sources screen for this package on O and later; on older releases
     * it does nothing.
     */
    private fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            runCatching { activity.startActivity(intent) }
                .onFailure { Log.w(TAG, "cannot open unknown-sources settings", it) }
        }
    }

    /**
     * The checks run in order: file present, signer matches, install permission. Each failure
     * sends its own error code and stops the install. A missing or blank expected signer counts as
     * a mismatch.
     */
    private fun install(apk: File, expectedSigner: String?) {
        if (!apk.exists()) {
            notifyError("onInstallError", "storage", "apk missing")
            return
        }
        if (expectedSigner.isNullOrBlank() || !signerMatches(apk, expectedSigner)) {
            notifyError("onInstallError", "signature_incompatible", "signer mismatch")
            return
        }
        if (!canInstallPackages()) {
            notifyError("onInstallError", "permission_denied", "unknown sources disabled")
            return
        }
        // Devices whose manufacturer or brand matches isMiuiDevice skip the session and its
        // receiver.
        if (isMiuiDevice()) {
            // These devices go through the system install UI intent instead
            // of a PackageInstaller session.
            installWithLegacyIntent(apk)
            return
        }
        // The receiver is registered before the session is committed, so the status broadcast
        // cannot arrive before anything is listening.
        registerInstallReceiver()
        executor.execute { installWithSession(apk) }
    }

    /**
     * Streams the APK into a full-install session and commits it, with the PendingIntent targeting
     * INSTALL_ACTION for the result.
     */
    private fun installWithSession(apk: File) {
        var sessionId: Int? = null
        try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // The package name is taken from the APK itself. If the archive cannot be parsed, the
            // session is created without one.
            activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName?.let(params::setAppPackageName)
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
            // Kept outside the try scope so the catch block can abandon the session.
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("pak9-update", 0, apk.length()).use { output ->
                    apk.inputStream().use { it.copyTo(output, BUFFER_SIZE) }
                    session.fsync(output)
                }
                // The session id serves as the request code, so each session gets its own
                // PendingIntent. On S and later it is made mutable so the installer can add its
                // status extras to the broadcast.
                val pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    Intent(INSTALL_ACTION).setPackage(activity.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                )
                // Closing the session in use after commit does not cancel it; the result comes
                // back later through the receiver.
                session.commit(pendingIntent.intentSender)
            }
        } catch (e: Exception) {
            // This reports setup or write failures only. Failures after commit are reported by the
            // receiver.
            Log.e(TAG, "install failed", e)
            // A session that failed before its commit is abandoned, so its staged APK is dropped.
            sessionId?.let { runCatching { activity.packageManager.packageInstaller.abandonSession(it) } }
            notifyError("onInstallError", "unknown", e.message)
        }
    }

    /** Xiaomi, Redmi and POCO devices. */
    private fun isMiuiDevice(): Boolean {
        // Matches the manufacturer name or either brand name, ignoring case.
        return Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("redmi", ignoreCase = true) ||
            Build.BRAND.equals("poco", ignoreCase = true)
    }

    /**
     * Legacy install through the system package-installer UI. The outcome
     * is inferred by a versionCode comparison on resume.
     */
    private fun installWithLegacyIntent(apk: File) {
        try {
            // The version code is read only so that onHostResume can infer the outcome; a parse
            // failure is not an error here.
            val archiveInfo = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            val archiveVersionCode = archiveInfo?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }
            // The authority must match a FileProvider declared for this package. If it does not,
            // getUriForFile throws and the catch block reports onInstallError.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Grant the installer read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The URI is also set as ClipData so the read grant applies to it as well.
                clipData = ClipData.newRawUri("APK", uri)
            }
            // The pending state is set before startActivity. If the launch throws, the catch block
            // clears it again.
            if (archiveVersionCode != null) {
                legacyInstallVersionCode = archiveVersionCode
                legacyInstallPending = true
            } else {
                // Without a versionCode there is no cancellation inference.
                legacyInstallVersionCode = null
                legacyInstallPending = false
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            legacyInstallPending = false
            legacyInstallVersionCode = null
            Log.e(TAG, "legacy install failed", e)
            notifyError("onInstallError", "unknown", e.message)
        }
    }

    /**
     * Compares the SHA-256 of each certificate's encoded bytes with the expected hex; any match
     * passes. On P and later the signing certificate history is included, so a certificate from an
     * earlier rotation also matches.
     */
    private fun signerMatches(apk: File, expected: String): Boolean {
        return try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val info = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
                ?: return false
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = info.signingInfo ?: return false
                val current = signingInfo.apkContentsSigners ?: emptyArray()
                val history = signingInfo.signingCertificateHistory ?: emptyArray()
                current + history
            } else {
                @Suppress("DEPRECATION")
                (info.signatures ?: emptyArray())
            }
            // Trimming and lowercasing let an uppercase or space-padded digest still compare equal
            // to toHex output.
            val expectedHex = expected.trim().lowercase(Locale.ROOT)
            signatures.any { signature ->
                toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) == expectedHex
            }
        } catch (e: Exception) {
            // Any exception while parsing or hashing counts as a mismatch.
            Log.e(TAG, "signer check failed", e)
            false
        }
    }

    private fun registerInstallReceiver() {
        // A repeated install reuses the receiver that is already registered.
        if (installReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status extra is treated as a generic failure and falls through to the
                // else branch.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    // A successful install sends no callback.
                    PackageInstaller.STATUS_SUCCESS -> Unit
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        notifyPlain("onInstallCancelled")
                    // The installer needs user confirmation; the session stays open until the
                    // confirmation screen that it supplies is answered.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Launch the system confirmation screen.
                        extractConfirmIntent(intent)?.let {
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(it)
                        }
                    }
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        notifyError("onInstallError", "signature_incompatible", message)
                    else -> {
                        // Other failures are mapped to "signature_incompatible" when the message
                        // contains that install-failure token, and to "unknown" otherwise.
                        val code = if (message?.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE", ignoreCase = true) == true) {
                            "signature_incompatible"
                        } else {
                            "unknown"
                        }
                        notifyError("onInstallError", code, message)
                    }
                }
            }
        }
        installReceiver = receiver
        val filter = IntentFilter(INSTALL_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Tiramisu and later require an export flag. Not exported works because the
            // PendingIntent is set to this package.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
    }

    /**
     * Reads the confirmation intent, using the typed getParcelableExtra on Tiramisu and later.
     */
    private fun extractConfirmIntent(intent: Intent): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    /**
     * Errors from unregistering an already-removed receiver are ignored; the field is cleared
     * either way.
     */
    private fun unregisterInstallReceiver() {
        installReceiver?.let { receiver ->
            runCatching { activity.unregisterReceiver(receiver) }
        }
        installReceiver = null
    }

    // -------------------------------------------------------------------

    private fun sha256Of(file: File): String {
        // Reads the file in BUFFER_SIZE chunks, so large APKs are never held in memory whole.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return toHex(digest.digest())
    }

    /**
     * Each byte becomes two lowercase hex digits; a negative byte such as -1 gives "ff".
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * Both values are Longs and count bytes; total may include bytes that an earlier attempt
     * already wrote.
     */
    private fun notifyProgress(received: Long, total: Long) {
        mainHandler.post { channel.invokeMethod("onDownloadProgress", mapOf("received" to received, "total" to total)) }
    }

    private fun notifyVerifying() = notifyPlain("onVerifying")

    private fun notifyComplete(file: File) {
        mainHandler.post {
            channel.invokeMethod("onDownloadComplete", mapOf("path" to file.absolutePath))
        }
    }

    /**
     * Used for events that carry no payload, with null as the arguments.
     */
    private fun notifyPlain(method: String) {
        mainHandler.post { channel.invokeMethod(method, null) }
    }

    /**
     * Errors send a map with a code and a message; the message may be null.
     */
    private fun notifyError(method: String, code: String, message: String?) {
        mainHandler.post { channel.invokeMethod(method, mapOf("code" to code, "message" to message)) }
    }

    companion object {
        private const val TAG = "AppUpdateInstaller"
        private const val USER_AGENT = "PAK9-Updater/1.0 (Android)"
        private const val UPDATE_DIR = "updates"
        private const val INSTALL_ACTION = "com.example.minmin.APP_UPDATE_INSTALL_RESULT"
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * Limits progress callbacks to roughly five per second while copying.
         */
        private const val PROGRESS_THROTTLE_MS = 200L
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 60_000
        /**
         * The HTTP 416 status; HttpURLConnection has no named constant for it.
         */
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}

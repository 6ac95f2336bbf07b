package com.example.minmin

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The device's part that Robolectric lacks: an archive's signer certificates, read from the APK
 * itself, and install sessions that end when the device says so, with the status extras a device
 * sends (Robolectric's own session succeeds at commit without them).
 */
object Device {
    val committed = mutableListOf<IntentSender>()

    /** Ends every committed session with [status], as the device does once the user decides. */
    fun finishSessions(status: Int, message: String? = null) {
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        committed.forEach { it.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null) }
        println("device: committed install sessions ended with status $status")
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class SigningPackageManager : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
            // Robolectric's parser fails when asked for signatures, so it is asked without them.
            val unsigned = flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES).inv()
            val info = super.getPackageArchiveInfo(archiveFilePath, unsigned) ?: return null
            val signers = ApkVerifier.Builder(File(archiveFilePath)).build().verify().signerCertificates
            info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                Shadow.extract<ShadowSigningInfo>(it)
                    .setSignatures(signers.map { cert -> Signature(cert.encoded) }.toTypedArray())
            }
            return info
        }
    }

    @Implements(PackageInstaller.Session::class)
    class Session : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            committed += statusReceiver
        }
    }
}

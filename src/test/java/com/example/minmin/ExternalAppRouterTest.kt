/*
 * Drives ExternalAppRouter through the native channel of a started MainActivity.
 * checkActivities(true) lets an intent start only when some registered activity matches it, so
 * each test controls which apps exist through app(). started() drains the started intents oldest
 * first as "<data or action> <package>", where null means an implicit intent. The tests cover
 * payment-URL scheme rules, intent: URIs with their package and browser_fallback_url, platformType
 * selection, and the fallback order of launcher, fallbackUrl, then store.
 */
package com.example.minmin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalAppRouterTest {
    private val host = Host()

    init {
        // Only the activities these tests install take an intent, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    }

    /** Installs [pkg] with an activity for [action] (and, for VIEW, the [schemes] it takes). */
    private fun app(pkg: String, action: String = Intent.ACTION_VIEW, vararg schemes: String) {
        // The component is registered under the class name "<pkg>.Main".
        val component = ComponentName(pkg, "$pkg.Main")
        val packageManager = shadowOf(host.activity.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // A MAIN filter gets LAUNCHER so the package has a launch activity. Other actions get
            // BROWSABLE, which link intents carry.
            if (action == Intent.ACTION_MAIN) addCategory(Intent.CATEGORY_LAUNCHER) else addCategory(Intent.CATEGORY_BROWSABLE)
            schemes.forEach(::addDataScheme)
        })
    }

    private fun started(): List<String> = host.startedActivities().reversed().map { "${it.data ?: it.action} ${it.`package`}" }

    private fun openApp(json: String) = host.native("openExternalApp", json)

    @Test
    fun openPaymentUrlOpensAnAllowedScheme() {
        app("com.bank", Intent.ACTION_VIEW, "upi")
        assertEquals("success({opened=true})", host.native("openPaymentUrl", "upi://pay?pa=shop@bank"))
        assertEquals(listOf("upi://pay?pa=shop@bank null"), started())
    }

    @Test
    fun paymentUrlRules() {
        // A javascript: URL and a string without a scheme are both refused without starting
        // anything.
        for (blocked in listOf("javascript:alert(1)", "no-scheme")) {
            assertEquals("success({opened=false})", host.native("openPaymentUrl", blocked))
        }
        // With no handler for the target, the answer hands the percent-decoded fallback back to
        // the caller instead of opening it.
        assertEquals(
            "success({opened=false, fallbackUrl=https://pay.example/web})",
            host.native("openPaymentUrl", "intent://pay#Intent;scheme=upi;S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"),
        )
        assertEquals(emptyList<String>(), started())

        app("com.android.vending", Intent.ACTION_VIEW, "market")
        assertEquals("success({opened=true})", host.native("openPaymentUrl", "intent://pay#Intent;scheme=upi;package=com.bank;end"))
        assertEquals("success({opened=true})", host.native("openPaymentUrl", "https://play.google.com/store/apps/details?id=com.bank"))
        assertEquals(listOf("market://details?id=com.bank com.android.vending", "market://details?id=com.bank com.android.vending"), started())
    }

    @Test
    fun openExternalAppOpensTheChosenSocialApp() {
        app("org.telegram.messenger", Intent.ACTION_VIEW, "https")
        // platformType 2 sends the https link to the package registered above as an explicit
        // target.
        assertEquals("success(true)", openApp("""{"url": "https://t.me/minmin", "platformType": 2}"""))
        assertEquals(listOf("https://t.me/minmin org.telegram.messenger"), started())
    }

    @Test
    fun platformTypeFromJsonWinsOverTheOneGuessedFromTheHost() {
        app("org.telegram.messenger", Intent.ACTION_VIEW, "https")
        app("com.whatsapp", Intent.ACTION_VIEW, "https")
        // Type 3 opens the link in the second package registered, and type 12 in the first. A
        // facebook host with that app absent and no store app opens the web store page.
        openApp("""{"url": "https://t.me/minmin", "platformType": 3}""")
        openApp("""{"url": "https://t.me/minmin", "platformType": 12}""")
        openApp("""{"url": "https://m.facebook.com/minmin"}""")
        val store = "https://play.google.com/store/apps/details?id=com.facebook.katana null"
        assertEquals(listOf("https://t.me/minmin com.whatsapp", "https://t.me/minmin org.telegram.messenger", store), started())
        // Without a url nothing opens, whatever the platformType.
        assertEquals("success(false)", openApp("""{"platformType": 2}"""))
    }

    @Test
    fun aSocialAppThatRefusesTheLinkFallsBackInTurn() {
        // Installed but refusing the link: its launcher.
        app("com.instagram.android", Intent.ACTION_MAIN)
        // The custom scheme has no handler, but the package has a launcher, so a MAIN intent
        // starts.
        assertEquals("success(true)", openApp("""{"url": "instagram://user?u=minmin"}"""))
        assertEquals(Intent.ACTION_MAIN, host.startedActivities().single().action)

        // Installed without a launcher: the http(s) fallback.
        app("com.twitter.android", Intent.ACTION_SEND)
        // The SEND-only package has neither a link handler nor a launcher, so the browser opens
        // the JSON fallbackUrl.
        app("org.browser", Intent.ACTION_VIEW, "https")
        assertEquals("success(true)", openApp("""{"url": "twitter://user?id=1", "fallbackUrl": "https://x.com/minmin"}"""))
        assertEquals(listOf("https://x.com/minmin null"), started())

        // Not installed: the store, as market: in the Play Store, else its web page.
        assertEquals("success(true)", openApp("""{"url": "fb://page/1"}"""))
        app("com.android.vending", Intent.ACTION_VIEW, "market")
        assertEquals("success(true)", openApp("""{"url": "fb://page/1"}"""))
        assertEquals(
            listOf("https://play.google.com/store/apps/details?id=com.facebook.katana null", "market://details?id=com.facebook.katana com.android.vending"),
            started(),
        )
    }

    @Test
    fun intentLinksOpenTheirTargetOrFallBack() {
        app("org.browser", Intent.ACTION_VIEW, "https")
        // The fallback inside the link is percent-encoded, as intent: URIs carry it.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.zxing;S.browser_fallback_url=https%3A%2F%2Fzxing.example;end"
        // With the named package absent, the store page opens rather than the fallback. Without a
        // package, the JSON fallbackUrl is used, and once the package exists its zxing link opens.
        assertEquals("success(true)", openApp("""{"url": "$link"}"""))
        assertEquals("success(true)", openApp("""{"url": "intent://scan/#Intent;scheme=zxing;end", "fallbackUrl": "https://b.example"}"""))
        app("com.zxing", Intent.ACTION_VIEW, "zxing")
        assertEquals("success(true)", openApp("""{"url": "$link"}"""))
        assertEquals(
            listOf("https://play.google.com/store/apps/details?id=com.zxing null", "https://b.example null", "zxing://scan/ com.zxing"),
            started(),
        )
        // No package, no fallback and no handler means false.
        assertEquals("success(false)", openApp("""{"url": "intent://scan/#Intent;scheme=none;end"}"""))
        // Only VIEW is started, and never for a blocked data scheme.
        app("org.files", Intent.ACTION_VIEW, "file")
        // Handlers exist for both, yet a file data scheme and a CALL action are each refused.
        app("org.dialer", Intent.ACTION_CALL, "tel")
        assertEquals("success(false)", openApp("""{"url": "intent:///sdcard/a.txt#Intent;scheme=file;end"}"""))
        assertEquals("success(false)", openApp("""{"url": "intent://5550100#Intent;action=android.intent.action.CALL;scheme=tel;end"}"""))
    }
}

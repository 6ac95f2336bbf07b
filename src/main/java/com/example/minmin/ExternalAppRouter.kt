/*
 * Turns URLs from JSON parameters, payment links or plain strings into ACTION_VIEW intents and
 * starts the first one an external activity accepts. open and openPaymentUrl first screen the text
 * through parseAllowedUri and send intent: URIs to dedicated parsing. They then walk a chain of
 * candidate intents through tryStart, which turns every start failure into false so the next
 * candidate can be tried. openStoreOrBrowser is the shared last step: the Play Store app, then the
 * Play web page, then a caller fallback. The only shared state is the activity, whose package
 * manager and startActivity every path uses.
 */
package com.example.minmin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import java.util.Locale

/**
 * Opens deep links in the social app selected by platformType (or inferred
 * from the URL) when that app is installed, falling back to the Play Store
 * or an HTTP(S) URL.
 */
class ExternalAppRouter(private val activity: Activity) {

    /**
     * Unlike open, this reports the outcome as a map instead of opening a browser fallback itself:
     * "opened" is true or false, and an intent URI's browser_fallback_url comes back under
     * "fallbackUrl" for the caller to handle.
     */
    fun openPaymentUrl(rawUrl: String): Map<String, Any> {
        val uri = parseAllowedUri(rawUrl) ?: return mapOf("opened" to false)

        if (uri.scheme.equals("intent", ignoreCase = true)) {
            return runCatching {
                val parsedIntent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
                val browserFallback = parseHttpUri(
                    parsedIntent.getStringExtra("browser_fallback_url"),
                )
                // The package is read before the intent is rewritten, because it is needed later
                // to look up the app's store page.
                val packageName = parsedIntent.`package`
                // Action, component, selector and flags from the URI are overwritten, so the
                // intent can only resolve as a browsable VIEW of its data.
                parsedIntent.action = Intent.ACTION_VIEW
                parsedIntent.component = null
                parsedIntent.selector = null
                parsedIntent.flags = 0
                parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                // The fallback URL is removed so it is not handed to the target activity as an
                // extra.
                parsedIntent.removeExtra("browser_fallback_url")

                // A data URI that is missing, blocked or itself intent: yields null here, and so
                // does a failed start; the elvis then chooses between the fallback URL and the
                // store.
                val explicitUri = parsedIntent.data?.toString()?.let { parseAllowedUri(it) }
                when {
                    explicitUri != null && explicitUri.scheme != "intent" ->
                        if (tryStart(parsedIntent)) mapOf("opened" to true) else null
                    else -> null
                } ?: when {
                    browserFallback != null ->
                        mapOf("opened" to false, "fallbackUrl" to browserFallback.toString())
                    // The package must match PACKAGE_NAME before it is put into a store URL, so
                    // "com.whatsapp" qualifies and "whatsapp" falls through to opened=false.
                    !packageName.isNullOrBlank() && PACKAGE_NAME.matches(packageName) ->
                        mapOf("opened" to openStoreOrBrowser(packageName, null))
                    else -> mapOf("opened" to false)
                }
            }.getOrElse { mapOf("opened" to false) }
        }

        // Only the exact Play details path counts, so a play.google.com URL with any other path is
        // opened as a plain link below.
        val isPlayStoreHttp = uri.scheme?.lowercase(Locale.ROOT) in HTTP_SCHEMES &&
            uri.host.equals("play.google.com", ignoreCase = true) &&
            uri.path == "/store/apps/details"
        if (isPlayStoreHttp || uri.scheme.equals("market", ignoreCase = true)) {
            val packageName = uri.getQueryParameter("id")
            if (!packageName.isNullOrBlank() && PACKAGE_NAME.matches(packageName)) {
                val marketUri = if (isPlayStoreHttp) {
                    uri.buildUpon().scheme("market").authority("details").path("").build()
                } else {
                    uri
                }
                val httpUri = if (isPlayStoreHttp) {
                    uri
                } else {
                    uri.buildUpon()
                        .scheme("https")
                        .authority("play.google.com")
                        .path("/store/apps/details")
                        .build()
                }
                // The market link is pinned to the Play Store app, while the web form may go to
                // any handler.
                val opened = tryStart(buildViewIntent(marketUri, PLAY_STORE_PACKAGE)) ||
                    tryStart(buildViewIntent(httpUri))
                return mapOf("opened" to opened)
            }
        }

        return mapOf("opened" to tryStart(buildViewIntent(uri)))
    }

    fun openFromJson(parametersJson: String): Boolean {
        val parameters = runCatching { JSONObject(parametersJson) }.getOrNull() ?: return false
        val url = parameters.optString("url").trim()
        if (url.isEmpty()) {
            return false
        }
        val fallbackUrl = parameters.optString("fallbackUrl").trim().takeIf { it.isNotEmpty() }
        // A missing value (default 0) or one outside 1..11, such as 12, becomes null, so open
        // infers the platform from the URL.
        val platformType = parameters.optInt("platformType", 0)
            .takeIf { it in 1..11 }
        return open(url, fallbackUrl, platformType)
    }

    fun open(
        rawUrl: String,
        fallbackUrl: String? = null,
        platformType: Int? = null,
    ): Boolean {
        // Intent URIs are checked by prefix before parseAllowedUri, which would otherwise accept
        // them as an ordinary scheme.
        if (rawUrl.startsWith("intent://", ignoreCase = true)) {
            return openIntentUri(rawUrl, fallbackUrl)
        }

        val uri = parseAllowedUri(rawUrl) ?: return false
        val platform = platformType ?: inferPlatformType(uri)
        // Platforms 7 and 10, and an unrecognised URL, give an empty list, which leads to the
        // generic view at the end.
        val packages = PACKAGE_CANDIDATES[platform].orEmpty()

        for (packageName in packages) {
            // The deep link is tried in each candidate app in list order, so the first listed app
            // wins when more than one is installed.
            if (tryStart(buildViewIntent(uri, packageName))) {
                return true
            }
        }

        // An explicit http(s) fallback takes precedence, and otherwise the original URI is used
        // when it is itself http(s).
        val httpFallback = parseHttpUri(fallbackUrl)
            ?: uri.takeIf { it.scheme in HTTP_SCHEMES }

        if (packages.isNotEmpty()) {
            // The deep link failed here, but an installed app is still started at its launcher
            // entry. If that fails too, only the browser fallback is tried, because the app is
            // already present and the store is skipped.
            val installedPackage = packages.firstOrNull { isPackageInstalled(it) }
            if (installedPackage != null) {
                val launchIntent = activity.packageManager
                    .getLaunchIntentForPackage(installedPackage)
                if (launchIntent != null && tryStart(launchIntent)) {
                    return true
                }
                return httpFallback != null && tryStart(buildViewIntent(httpFallback))
            }

            // When no candidate is installed, the store page is opened for the first listed
            // package.
            return openStoreOrBrowser(packages.first(), httpFallback)
        }

        // The fallback is skipped when it equals the URI that was just rejected.
        return tryStart(buildViewIntent(uri)) ||
            (httpFallback != null && httpFallback != uri && tryStart(buildViewIntent(httpFallback)))
    }

    fun openIntentUri(uriString: String, explicitFallbackUrl: String? = null): Boolean {
        return try {
            // As in openPaymentUrl, the action is forced to VIEW and only a data URI that passes
            // parseAllowedUri is started.
            val intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME).apply {
                action = Intent.ACTION_VIEW
                component = null
                selector = null
                flags = 0
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            if (intent.data?.let { parseAllowedUri(it.toString()) } != null && tryStart(intent)) {
                return true
            }

            // The caller's fallback outranks the browser_fallback_url embedded in the intent URI.
            val fallbackUrl = parseHttpUri(explicitFallbackUrl)
                ?: parseHttpUri(intent.getStringExtra("browser_fallback_url"))
            val packageName = intent.`package`
            if (!packageName.isNullOrBlank()) {
                openStoreOrBrowser(packageName, fallbackUrl)
            } else {
                fallbackUrl != null && tryStart(buildViewIntent(fallbackUrl))
            }
        } catch (error: Exception) {
            // Parse errors from Intent.parseUri land here, so a malformed intent URI yields false
            // instead of throwing.
            Log.w(TAG, "Invalid intent URL", error)
            false
        }
    }

    private fun openStoreOrBrowser(packageName: String, browserFallback: Uri?): Boolean {
        val marketUri = Uri.parse("market://details?id=$packageName")
        val marketIntent = buildViewIntent(marketUri).apply {
            `package` = PLAY_STORE_PACKAGE
        }
        if (tryStart(marketIntent)) {
            return true
        }

        val storeUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        if (tryStart(buildViewIntent(storeUri))) {
            return true
        }

        // The browser fallback is used only after both store attempts fail.
        return browserFallback != null && tryStart(buildViewIntent(browserFallback))
    }

    private fun buildViewIntent(uri: Uri, packageName: String? = null): Intent {
        return Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // Without a package, the system resolves the intent and may show a chooser.
            if (packageName != null) {
                `package` = packageName
            }
        }
    }

    /**
     * True only means startActivity did not throw. No handler found, a refused start or any other
     * exception each yield false, and the last two are logged.
     */
    private fun tryStart(intent: Intent): Boolean {
        return try {
            activity.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (error: SecurityException) {
            Log.w(TAG, "External activity rejected the request", error)
            false
        } catch (error: Exception) {
            Log.w(TAG, "Unable to open external activity", error)
            false
        }
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return runCatching {
            // An unknown package throws NameNotFoundException, which getOrDefault maps to false.
            // An installed but disabled app also counts as absent.
            activity.packageManager.getApplicationInfo(packageName, 0).enabled
        }.getOrDefault(false)
    }

    private fun parseAllowedUri(rawUrl: String): Uri? {
        // Leading and trailing whitespace is trimmed, and text without a scheme, such as
        // "example.com", returns null. Any scheme outside BLOCKED_SCHEMES passes, including custom
        // app schemes.
        val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme in BLOCKED_SCHEMES) {
            return null
        }
        return uri
    }

    private fun parseHttpUri(rawUrl: String?): Uri? {
        if (rawUrl.isNullOrBlank()) {
            return null
        }
        val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        return uri.takeIf { scheme in HTTP_SCHEMES }
    }

    private fun inferPlatformType(uri: Uri): Int? {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // Branches are checked in order and the first match wins. contains() also matches
        // subdomains, such as m.facebook.com giving 1. No branch returns 7 or 10.
        return when {
            scheme in setOf("fb", "facebook") || host.contains("facebook.com") || host == "fb.com" -> 1
            scheme in setOf("tg", "telegram") || host.contains("telegram.me") || host == "t.me" -> 2
            scheme == "whatsapp" || host.contains("whatsapp.com") || host == "wa.me" -> 3
            scheme == "line" || host.contains("line.me") -> 4
            scheme in setOf("twitter", "tweetie") || host.contains("twitter.com") || host == "x.com" -> 5
            scheme == "instagram" || host.contains("instagram.com") -> 6
            scheme == "moj" || host.contains("mojapp.in") -> 8
            scheme == "vnd.youtube" || host.contains("youtube.com") || host == "youtu.be" -> 9
            scheme in setOf("snssdk1233", "tiktok") || host.contains("tiktok.com") -> 11
            else -> null
        }
    }

    private companion object {
        const val TAG = "ExternalAppRouter"
        const val PLAY_STORE_PACKAGE = "com.android.vending"
        val HTTP_SCHEMES = setOf("http", "https")
        val BLOCKED_SCHEMES = setOf("javascript", "data", "file", "content")
        /**
         * The name needs at least two dot-separated segments, each starting with a letter.
         */
        val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

        val PACKAGE_CANDIDATES = mapOf(
            1 to listOf("com.facebook.katana", "com.facebook.lite"),
            2 to listOf("org.telegram.messenger", "org.telegram.messenger.web"),
            3 to listOf("com.whatsapp", "com.whatsapp.w4b"),
            4 to listOf("jp.naver.line.android"),
            5 to listOf("com.twitter.android"),
            6 to listOf("com.instagram.android"),
            7 to emptyList(),
            8 to listOf("in.mohalla.video"),
            9 to listOf("com.google.android.youtube"),
            10 to emptyList(),
            11 to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
        )
    }
}

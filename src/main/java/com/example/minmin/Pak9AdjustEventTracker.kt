/*
 * Validates a JSON event payload from an H5 page and forwards it to Adjust as an AdjustEvent.
 * track rejects the payload if it is empty, oversized, malformed, from the wrong protocol or names
 * an unknown event. It then copies the properties and may replace channel_id with the value from
 * AdjustAttributionBridge. Every non-null property becomes a callback parameter and, unless
 * blocklisted, a partner parameter. Revenue is set for order_success and a deduplication id for
 * events carrying an id, and then Adjust.trackEvent is called.
 */
package com.example.minmin

import android.content.Context
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import org.json.JSONObject
import java.util.Locale

internal object Pak9AdjustEventTracker {
    private const val TAG = "Pak9AdjustBridge"
    private const val APP_SOURCE = "official"
    private const val PROTOCOL_VERSION = 1
    /**
     * Compared against String.length, so the limit is 262144 UTF-16 chars, not bytes.
     */
    private const val MAX_PAYLOAD_LENGTH = 256 * 1024
    /**
     * Accepts 1 to 128 characters, the first alphanumeric and the rest alphanumeric, underscore,
     * dot or hyphen.
     */
    private val channelIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,127}$")

    // H5 event names mapped to their Adjust event tokens.
    private val eventTokens = mapOf(
        "activity_click" to "mlt7wc",
        "activity_expose" to "8hjqq4",
        "activity_join" to "8rs0vf",
        "agent_bind" to "by7inw",
        "balance_change" to "wmbins",
        "banner_click" to "9xz7zg",
        "banner_show" to "xnzto9",
        "bargain_claim_free" to "6qwpbe",
        "bargain_dialog_share_click" to "yy5vm0",
        "bargain_free_used" to "wy0meb",
        "bargain_page_view" to "dxpfdm",
        "bargain_share_click" to "dx0ezi",
        "bargain_success" to "engnh6",
        "bind_account_click" to "q40ir9",
        "bind_account_result" to "r6jup5",
        "card_buy" to "p5nj8v",
        "card_detail_view" to "25fojv",
        "deposit_amount_input" to "graz1i",
        "deposit_amount_select" to "pcz0k3",
        "deposit_channel_select" to "zfz8jx",
        "deposit_page_view" to "7busai",
        "faq" to "yefhgj",
        "game_category_click" to "mr5cck",
        "game_enter" to "g2fs2f",
        "game_exit" to "u0o5fa",
        "game_load" to "pw4r1v",
        "game_round_settle" to "pofq2j",
        "game_search" to "zea1b0",
        "hot_concerns" to "r5gdgb",
        "invite_share_click" to "dcy3db",
        "login_fail" to "q5ovk1",
        "login_submit" to "sho0st",
        "logout" to "q7lul4",
        "migrate_popup_click" to "511a3q",
        "migrate_popup_show" to "io9y41",
        "online_support_session_end" to "spwn1q",
        "online_support_session_start" to "4054l1",
        "order_fail" to "7n7mhm",
        "order_ini" to "35bqn6",
        "order_success" to "pedmlo",
        "order_first_success" to "2cp9gb",
        "order_repeat_success" to "yy5efh",
        "order_total_success" to "s05qlv",
        "otp_send" to "s9fpeh",
        "popup_click" to "igi0oh",
        "popup_show" to "63xalc",
        "push_click" to "xyhvrm",
        "promote_share_claim_click" to "5jv8nz",
        "promote_share_click" to "xpsmxp",
        "redpacket_open" to "wdmhji",
        "redpacket_page_view" to "mfac3h",
        "register_fail" to "xcm20a",
        "register_submit" to "t2g5g8",
        "signin_click" to "1khu3z",
        "signin_page_view" to "mc4z1c",
        "ta_app_crash" to "8iwe0f",
        "ta_app_end" to "iuef03",
        "ta_app_install" to "8tng7u",
        "ta_app_start" to "22xq5i",
        "tab_click" to "9rert7",
        "task_page_view" to "oehm2n",
        "toggle_favorite" to "nq3wfl",
        "user_login" to "73ox4s",
        "user_register" to "e2hgjo",
        "vip_level_up" to "aghe9w",
        "wheel_page_view" to "ewbe8c",
        "wheel_spin" to "dcqync",
        "withdraw_fail" to "47zqxr",
        "withdraw_fail_limit" to "shrkf4",
        "withdraw_ini" to "865i1c",
        "withdraw_page_view" to "ihv9vw",
        "withdraw_success" to "vgdsc8"
    )

    /**
     * These keys are still sent as callback parameters but are never sent as partner parameters.
     */
    private val partnerParameterBlocklist = setOf("email", "phone_number", "nick_name", "user_tags")

    /**
     * Returns true only once the event has been handed to Adjust; every rejection returns false
     * and sends nothing.
     */
    fun track(context: Context, payloadJson: String?): Boolean {
        if (payloadJson.isNullOrEmpty() || payloadJson.length > MAX_PAYLOAD_LENGTH) {
            Log.w(TAG, "Rejected invalid H5 event payload length")
            return false
        }

        // A parse failure is logged and rejected rather than thrown to the caller.
        val root = runCatching { JSONObject(payloadJson) }.getOrElse { error ->
            Log.w(TAG, "Rejected malformed H5 event payload", error)
            return false
        }
        // A missing version reads as -1 and fails, so only an exact version 1 with appSource
        // "official" passes.
        if (root.optInt("version", -1) != PROTOCOL_VERSION || root.optString("appSource") != APP_SOURCE) {
            Log.w(TAG, "Rejected unsupported H5 event protocol")
            return false
        }

        // Lookup is exact and case-sensitive after trimming, so "Order_Success" is rejected.
        val eventName = root.optString("eventName").trim()
        val eventToken = eventTokens[eventName] ?: run {
            Log.w(TAG, "Rejected unsupported H5 event: $eventName")
            return false
        }

        // Edits below go to a copy, so the parsed root is left untouched; a missing properties
        // object gives an empty one.
        val properties = copyProperties(root.optJSONObject("properties"))

        // Overwrites any app_source the page supplied.
        properties.put("app_source", APP_SOURCE)

        // Keep the page's channel id only if it is well-formed and matches the account's promo channel.
        val accountChannelId = properties.optString("account_promo_channel_id").trim()
        val queryChannelId = properties.optString("channel_id").trim()
        // For example, an account id "abc" with a channel_id "abd" fails the check and is
        // replaced. If the bridge returns null, the page's channel_id stays as it was.
        if (accountChannelId.isEmpty() ||
            accountChannelId != queryChannelId ||
            !channelIdPattern.matches(accountChannelId)
        ) {
            AdjustAttributionBridge.getChannelId(context)?.let {
                properties.put("channel_id", it)
            }
        }

        val adjustEvent = AdjustEvent(eventToken)
        // Iterates after the app_source and channel_id edits, so both are included in the
        // parameters.
        val keys = properties.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Null and JSON null values are skipped. Nested objects and arrays are sent as their
            // JSON text.
            val value = serializeValue(properties.opt(key)) ?: continue
            adjustEvent.addCallbackParameter(key, value)
            if (key !in partnerParameterBlocklist) {
                adjustEvent.addPartnerParameter(key, value)
            }
        }

        if (eventName == "order_success") {
            // arrival_amount wins over pay_amount, and numeric strings such as "12.50" also count.
            // Revenue is set only if currency trims to three characters, e.g. " inr " becomes
            // "INR". Otherwise no revenue is set.
            firstFiniteNumber(properties, "arrival_amount", "pay_amount")?.let { revenue ->
                serializeValue(properties.opt("currency"))
                    ?.trim()
                    ?.uppercase(Locale.ROOT)
                    ?.takeIf { it.length == 3 }
                    ?.let { currency -> adjustEvent.setRevenue(revenue, currency) }
            }
        }

        // Takes the first non-blank id in this key order. Order events prefix the event name, so
        // with order_id 42, order_ini and order_success get distinct ids "order_ini:42" and
        // "order_success:42".
        firstNonEmpty(properties, "push_click_id", "order_id", "withdraw_id", "round_id", "session_id")
            ?.let { eventId ->
                val deduplicationId = when (eventName) {
                    "order_ini",
                    "order_success",
                    "order_fail",
                    "order_first_success",
                    "order_repeat_success",
                    "order_total_success" -> "$eventName:$eventId"
                    else -> eventId
                }
                adjustEvent.setDeduplicationId(deduplicationId)
            }

        Adjust.trackEvent(adjustEvent)
        Log.i(TAG, "Forwarded H5 event: $eventName -> $eventToken")
        return true
    }

    /**
     * Round-tripping through toString gives a deep copy. Any failure yields an empty object
     * instead of an exception.
     */
    private fun copyProperties(source: JSONObject?): JSONObject {
        if (source == null) return JSONObject()
        return runCatching { JSONObject(source.toString()) }.getOrElse { JSONObject() }
    }

    /**
     * Returns null only for missing or JSON null values; everything else becomes its toString
     * text.
     */
    private fun serializeValue(value: Any?): String? {
        return when (value) {
            null, JSONObject.NULL -> null
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> value.toString()
        }
    }

    /**
     * Skips keys whose value is missing, non-numeric, NaN or infinite.
     */
    private fun firstFiniteNumber(properties: JSONObject, vararg keys: String): Double? {
        for (key in keys) {
            val number = serializeValue(properties.opt(key))?.toDoubleOrNull()
            if (number != null && number.isFinite()) return number
        }
        return null
    }

    /**
     * Whitespace-only values count as empty, and the returned id is trimmed.
     */
    private fun firstNonEmpty(properties: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            val value = serializeValue(properties.opt(key))?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }
}

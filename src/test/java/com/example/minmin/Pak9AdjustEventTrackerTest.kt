/*
 * Sends H5 event payloads through the native channel and reads back the one line logged under the
 * Adjust tag. The host starts from a deep link whose attribution JSON holds channel_id " ch9 ", so
 * events carry the trimmed ch9. The tests cover event tokens and parameters, payload rejection,
 * callback-only keys, revenue, deduplication ids and the channel-id override.
 */
package com.example.minmin

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Pak9AdjustEventTrackerTest {
    /**
     * Uri.encode keeps the JSON intact as a single query value. The spaces around ch9 check that
     * it is trimmed.
     */
    private val host = Host("minmin://open?_pak9_attribution_params=" + Uri.encode("""{"channel_id": " ch9 "}"""))

    /** Sends an H5 event through the channel; answers what the Adjust stand-in logged, or null. */
    private fun track(payload: String?): String? {
        ShadowLog.clear()
        val answer = host.native("trackH5Event", payload)
        val logged = ShadowLog.getLogsForTag("Adjust").singleOrNull()?.msg
        // Ties the answer to the log: success(true) exactly when one line was logged.
        assertEquals(if (logged == null) "success(false)" else "success(true)", answer)
        return logged
    }

    private fun event(name: String, properties: String) =
        track("""{"version": 1, "appSource": "official", "eventName": "$name", "properties": $properties}""")!!

    @Test
    fun trackH5EventReachesAdjustWithTokenAndParameters() {
        // app_source comes from the payload's appSource, overriding the page's "page", and
        // channel_id comes from the launch link; round_id also becomes the deduplication id.
        assertEquals(
            "trackEvent token=g2fs2f callback={round_id=r1, level=3, app_source=official, channel_id=ch9} " +
                "partner={round_id=r1, level=3, app_source=official, channel_id=ch9} revenue=null deduplicationId=r1",
            event("game_enter", """{"round_id": "r1", "level": 3, "app_source": "page"}"""),
        )
    }

    @Test
    fun rejectsEachBadPayload() {
        val valid = """"version": 1, "appSource": "official", "eventName": "logout""""
        // The cases are empty text, a pad over 256 KiB, unclosed JSON, and a repeated version,
        // appSource or eventName key with a bad value.
        for (payload in listOf(
            "", "{$valid, \"pad\": \"${"x".repeat(256 * 1024)}\"}", "{$valid", "{$valid, \"version\": 2}",
            "{$valid, \"appSource\": \"other\"}", "{$valid, \"eventName\": \"unknown_event\"}",
        )) {
            // The first 60 characters serve as the failure message, keeping the huge pad out of
            // it.
            assertNull(payload.take(60), track(payload))
        }
        assertTrue(track("{$valid}")!!.startsWith("trackEvent token=q7lul4"))
    }

    @Test
    fun blocklistedKeysGoOnlyAsCallbackParameters() {
        // email, phone_number, nick_name and user_tags reach callback only, and uid reaches both.
        // The null-valued key does not appear between uid and app_source.
        val logged = event("user_login", """{"email": "a@b.c", "phone_number": "1", "nick_name": "n", "user_tags": [1], "uid": "7", "none": null}""")
        assertTrue(logged, logged.contains("callback={email=a@b.c, phone_number=1, nick_name=n, user_tags=[1], uid=7, app_source"))
        assertTrue(logged, logged.contains("partner={uid=7, app_source"))
    }

    @Test
    fun orderSuccessRevenueRules() {
        // arrival_amount wins unless it is not a number; then pay_amount is used. Currency is
        // trimmed and uppercased, usdt yields no revenue, and order_ini never has any.
        assertTrue(event("order_success", """{"arrival_amount": "12.5", "pay_amount": 10, "currency": " usd"}""").contains("revenue=12.5 USD"))
        assertTrue(event("order_success", """{"arrival_amount": "NaN", "pay_amount": 10, "currency": "inr"}""").contains("revenue=10.0 INR"))
        assertTrue(event("order_success", """{"pay_amount": 10, "currency": "usdt"}""").contains("revenue=null"))
        assertTrue(event("order_ini", """{"pay_amount": 10, "currency": "usd"}""").contains("revenue=null"))
    }

    @Test
    fun deduplicationIdTakesTheFirstIdAndPrefixesOrderEvents() {
        // Order events prefix the id with their name. The blank push_click_id is skipped for
        // order_id, and an event with no id yields null.
        assertTrue(event("order_fail", """{"order_id": "A1", "session_id": "s"}""").endsWith("deduplicationId=order_fail:A1"))
        assertTrue(event("push_click", """{"push_click_id": " ", "order_id": "A1", "round_id": "r"}""").endsWith("deduplicationId=A1"))
        assertTrue(event("withdraw_ini", """{"withdraw_id": "W1"}""").endsWith("deduplicationId=W1"))
        assertTrue(event("logout", "{}").endsWith("deduplicationId=null"))
    }

    @Test
    fun pageChannelIdIsKeptOnlyWhenItMatchesTheAccountPromoChannel() {
        // The page's channel_id is kept only when it equals the trimmed account_promo_channel_id
        // and has no space; otherwise the link's ch9 stays.
        assertTrue(event("logout", """{"channel_id": "p1", "account_promo_channel_id": " p1"}""").contains("callback={channel_id=p1,"))
        assertTrue(event("logout", """{"channel_id": "p1", "account_promo_channel_id": "p2"}""").contains("callback={channel_id=ch9,"))
        assertTrue(event("logout", """{"channel_id": "p 1", "account_promo_channel_id": "p 1"}""").contains("callback={channel_id=ch9,"))
    }
}

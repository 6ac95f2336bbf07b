package com.example.minmin

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationAttributionParamsTest {
    private fun link(params: String) = "minmin://open?_pak9_attribution_params=" + Uri.encode(params)

    /**
     * Wraps the link once per level, outermost last; for 3 levels the keys are adj_link,
     * deep_link, then adj_deep_link, each URI-encoding the link inside.
     */
    private fun nested(levels: Int, params: String): String =
        (1..levels).fold(link(params)) { inner, level ->
            "https://l.example/?" + listOf("adj_deep_link", "adj_link", "deep_link")[level % 3] + "=" + Uri.encode(inner)
        }

    /**
     * Clearing first lets each check see only what this link produced.
     */
    private fun Host.open(uri: String) {
        received.clear()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        settle { true }
    }

    @Test
    fun deepLinkParamsAreKeptAnnouncedAndHandedOut() {
        val host = Host(link("""{"channel_id": "c1"}"""))
        // The expected JSON has no spaces, so the params are passed on re-serialized, not as
        // typed.
        assertEquals(listOf("${Host.NATIVE} onRegistrationAttributionParams" to """{"channel_id":"c1"}"""), host.received)
        host.open(link("""{"channel_id": "c2", "campaign": "x"}"""))
        assertEquals(listOf("${Host.NATIVE} onRegistrationAttributionParams" to """{"channel_id":"c2","campaign":"x"}"""), host.received)
        assertEquals("""success({"channel_id":"c2","campaign":"x"})""", host.native("getRegistrationAttributionParams"))
    }

    @Test
    fun nestedLinksAreFoundUpToThreeLevelsDown() {
        val host = Host(nested(3, """{"channel_id": "deep"}"""))
        assertEquals("""success({"channel_id":"deep"})""", host.native("getRegistrationAttributionParams"))
        // Four levels is past the depth searched: nothing is announced and the stored value stays.
        host.open(nested(4, """{"channel_id": "too-deep"}"""))
        assertTrue(host.received.isEmpty())
        assertEquals("""success({"channel_id":"deep"})""", host.native("getRegistrationAttributionParams"))
    }

    @Test
    fun invalidParamsLeaveTheEarlierValue() {
        val host = Host()
        assertEquals("success(null)", host.native("getRegistrationAttributionParams"))
        host.open(link("""{"channel_id": "c1"}"""))
        // An empty object, a non-string channel_id and non-JSON text must each send nothing.
        for (invalid in listOf("{}", """{"channel_id": 7}""", "not json")) {
            host.open(link(invalid))
            assertTrue(invalid, host.received.isEmpty())
        }
        assertEquals("""success({"channel_id":"c1"})""", host.native("getRegistrationAttributionParams"))
    }
}

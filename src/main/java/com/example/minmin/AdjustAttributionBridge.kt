package com.example.minmin

import android.content.Context
import org.json.JSONObject

internal object AdjustAttributionBridge {
    /**
     * The channel id of the attribution that RegistrationAttributionParams kept from the deep
     * link, trimmed; null when there is none or it is blank.
     */
    fun getChannelId(context: Context): String? =
        RegistrationAttributionParams.get(context)
            ?.let { JSONObject(it).optString("channel_id").trim() }
            ?.takeIf { it.isNotEmpty() }
}

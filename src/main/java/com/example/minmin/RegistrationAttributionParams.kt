/*
 * Finds registration attribution params in a deep link URI, stores them in private
 * SharedPreferences and reads them back. capture searches the URI and its nested deep-link query
 * parameters. It saves the first valid match and notifies listener. get re-validates the stored
 * string before returning it. A valid value is a non-empty JSON object whose values are all
 * strings.
 */
package com.example.minmin

import android.content.Context
import android.net.Uri
import org.json.JSONObject

internal object RegistrationAttributionParams {
    private const val PREFERENCES_NAME = "registration_attribution_params"
    private const val QUERY_KEY = "_pak9_attribution_params"
    private val nestedKeys = listOf("adj_deep_link", "adj_link", "deep_link")

    /**
     * Volatile so a listener set on one thread is seen by capture on another. It is invoked only
     * after new params are written.
     */
    @Volatile
    var listener: ((String) -> Unit)? = null

    fun get(context: Context): String? =
        runCatching {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(QUERY_KEY, null)
                ?.let(::validatedJson)
        }.getOrNull()

    fun capture(context: Context, uri: Uri?) {
        // Any exception is swallowed; if it happens before the write, nothing is stored or
        // reported.
        runCatching {
            val params = find(uri) ?: return
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(QUERY_KEY, params)
                .apply()
            listener?.invoke(params)
        }
    }

    // Looks for the params on the uri itself, then inside nested deep links up to three levels down.
    private fun find(uri: Uri?, depth: Int = 0): String? {
        // Opaque URIs such as mailto: cannot carry query parameters, so they end the search.
        if (uri == null || !uri.isHierarchical || depth > 3) return null
        uri.getQueryParameter(QUERY_KEY)?.let(::validatedJson)?.let { return it }
        for (key in nestedKeys) {
            uri.getQueryParameter(key)?.let { nested ->
                find(Uri.parse(nested), depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Returns re-serialized JSON, or null for a parse error, an empty object, or any non-string
     * value such as {"a":1}.
     */
    private fun validatedJson(value: String): String? =
        runCatching {
            val json = JSONObject(value)
            if (json.length() == 0) return null
            val keys = json.keys()
            while (keys.hasNext()) {
                if (json.get(keys.next()) !is String) return null
            }
            json.toString()
        }.getOrNull()
}

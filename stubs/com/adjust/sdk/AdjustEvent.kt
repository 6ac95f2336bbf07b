// Stand-in for the Adjust SDK's AdjustEvent: it keeps what the app sets on the event.
package com.adjust.sdk

class AdjustEvent(private val eventToken: String) {
    private val callbackParameters = LinkedHashMap<String, String>()
    private val partnerParameters = LinkedHashMap<String, String>()
    private var revenue: String? = null
    private var deduplicationId: String? = null

    /**
     * Keeps any key or value, empty included; the Adjust SDK rejects empty ones.
     */
    fun addCallbackParameter(key: String, value: String) {
        callbackParameters[key] = value
    }

    fun addPartnerParameter(key: String, value: String) {
        partnerParameters[key] = value
    }

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = "$revenue $currency"
    }

    fun setDeduplicationId(deduplicationId: String) {
        this.deduplicationId = deduplicationId
    }

    override fun toString() =
        "token=$eventToken callback=$callbackParameters partner=$partnerParameters " +
            "revenue=$revenue deduplicationId=$deduplicationId"
}

package com.evtavio.sdk.utility

import android.content.Context
import android.content.SharedPreferences
import com.evtavio.sdk.interfaces.utility.IRegulatoryService

/**
 * Reads the consent strings a consent management platform stores in the app's default
 * preferences under the IAB keys. They are sent only while sendConsentStrings is on.
 */
internal class RegulatoryService(private val context: Context) : IRegulatoryService {
    private var sendConsentStrings = true

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    override fun getSendConsentStrings(): Boolean = sendConsentStrings

    override fun setSendConsentStrings(sendConsentStrings: Boolean) {
        this.sendConsentStrings = sendConsentStrings
    }

    // IABTCF_gdprApplies is 1 or 0; missing means unknown.
    override fun getGdprApplies(): Boolean? =
        if (preferences.contains("IABTCF_gdprApplies")) preferences.getInt("IABTCF_gdprApplies", 0) == 1 else null

    // No consent platform reports COPPA or a content rating.
    override fun getCoppaApplies(): Boolean? = null

    override fun getContentRating(): String? = null

    override fun getGppString(): String? = consentString("IABGPP_HDR_GppString")

    override fun getTcString(): String? = consentString("IABTCF_TCString")

    override fun getUsPrivacyString(): String? = consentString("IABUSPrivacy_String")

    private fun consentString(key: String): String? =
        if (sendConsentStrings) preferences.getString(key, null) else null
}

/*
 * Read access to nullable privacy and consent signals, plus the flag that decides whether consent
 * strings are sent.
 */
package com.evtavio.sdk.interfaces.utility

interface IRegulatoryService {
    fun getSendConsentStrings(): Boolean
    fun setSendConsentStrings(sendConsentStrings: Boolean)
    fun getGdprApplies(): Boolean?
    fun getCoppaApplies(): Boolean?
    fun getContentRating(): String?
    fun getGppString(): String?
    fun getTcString(): String?
    fun getUsPrivacyString(): String?
}

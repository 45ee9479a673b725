/*
 * Typed get and set access to stored preferences. Getters take a default and may still return
 * null, and setters accept null.
 */
package com.evtavio.sdk.interfaces.utility

interface ISharedPreferencesUtility {
    fun getSharedPreferencesNullableString(key: String, defaultValue: String): String?
    fun getSharedPreferencesNullableInt(key: String, defaultValue: Int): Int?
    fun getSharedPreferencesNullableList(key: String, defaultValue: List<String>): List<String>?
    fun revertToDefaultConfigurationForCriticalValues()
    fun getSharedPreferencesNullableFloat(key: String, defaultValue: Float): Float?
    fun getSharedPreferencesNullableLong(key: String, defaultValue: Long): Long?
    fun setSharedPreferencesString(key: String, value: String?)
    fun setSharedPreferencesInt(key: String, value: Int?)
    fun setSharedPreferencesFloat(key: String, value: Float?)
    fun setSharedPreferencesLong(key: String, value: Long?)
}

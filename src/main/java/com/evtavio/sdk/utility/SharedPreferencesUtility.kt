/*
 * Persists the SDK's session settings in one private SharedPreferences file and reads them back
 * through typed getters that fall back to built-in defaults. Nullable values are stored as
 * per-type sentinel values, because SharedPreferences cannot hold null. The Nullable getters turn
 * a stored sentinel back into null. setSessionConfiguration writes a whole SessionConfiguration,
 * with lists, maps and the country serialized to JSON by Gson.
 * revertToDefaultConfigurationForCriticalValues sets frequency capping and ad caching back to the
 * sentinel and marks every ad of the stored country as available.
 */
package com.evtavio.sdk.utility

import android.content.Context
import android.content.SharedPreferences
import com.evtavio.sdk.data.models.SessionConfiguration
import com.evtavio.sdk.data.responses.Country
import com.evtavio.sdk.data.responses.CountryAd
import com.evtavio.sdk.interfaces.utility.ISharedPreferencesUtility
import com.google.common.reflect.TypeToken
import com.google.gson.Gson

/**
 * Each getter reads the preferences again on every access, so values written by the setters are
 * seen on the next read. Setters commit with apply(), which returns before the write reaches disk.
 */
internal class SharedPreferencesUtility(private val context: Context) : ISharedPreferencesUtility {
    private val PREFERENCES_FILE_NAME = "EVTAVIO_PREFERENCES"
    private val TRACKING_URL_KEY = "tracking_url"
    private val NON_TRACKING_URL_KEY = "non_tracking_url"
    private val ERROR_URL_KEY = "error_url"
    private val AD_REPORT_URL_KEY = "ad_report_url"
    private val HEADERS_KEY = "headers"
    private val FREQUENCY_CAP_IMPRESSIONS_KEY = "frequency_cap_impressions"
    private val FREQUENCY_CAP_DURATION_KEY = "frequency_cap_duration"
    private val REWARDED_VOLUME_THRESHOLD_KEY = "rewarded_volume_threshold"
    private val SKIPPABLE_VOLUME_THRESHOLD_KEY = "skippable_volume_threshold"
    private val BACKGROUND_VOLUME_THRESHOLD_KEY = "background_volume_threshold"
    private val RAISE_VOLUME_NOTICE_LABEL_KEY = "raise_volume_notice_label"
    private val UNMUTE_NOTICE_LABEL_KEY = "unmute_notice_label"
    private val RAISE_VOLUME_BUTTON_LABEL_KEY = "raise_volume_button_label"
    private val CLOSE_AD_BUTTON_LABEL_KEY = "close_ad_button_label"
    private val REPORT_AD_BUTTON_LABEL_KEY = "report_ad_button"
    private val COPPA_APPLIES_KEY = "coppa_applies"
    private val GDPR_APPLIES_KEY = "gdpr_applies"
    private val REQUEST_TIMEOUT_KEY = "request_timeout"
    private val AUDIO_MIME_TYPES_KEY = "audio_mime_types"
    private val BANNER_MIME_TYPES_KEY = "banner_mime_types"
    private val COUNTRY_KEY = "country"
    private val ALLOW_MARKUP_KEY = "allow_markup"
    private val TIME_UNTIL_SKIP_APPEARS_KEY = "time_until_skip_button_appears"
    private val MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR_KEY =
        "min_ad_duration_for_skip_button_to_appear"
    private val MAX_AD_CACHE_ATTEMPTS_KEY = "max_ad_cache_attempts"
    private val CACHED_AD_UNITS_KEY = "cached_ad_units"
    private val AD_CACHE_INTERVAL_KEY = "ad_cache_interval"
    private val AD_CACHE_MAX_IMPRESSIONS_KEY = "ad_cache_max_impressions"
    private val MAX_ADS_KEY = "max_ads"
    private val OPEN_MEASUREMENT_IMPRESSION_DELAY_KEY = "open_measurement_impression_delay"

    /**
     * Fetched again on each use rather than cached. MODE_PRIVATE keeps the file private to the
     * app.
     */
    private val preferenceInstance: SharedPreferences
        get() = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    // Sentinel values stored in place of null
    private val DEFAULT_NULLABLE_INT: Int = -197
    private val DEFAULT_NULLABLE_FLOAT: Float = -197F
    private val DEFAULT_NULLABLE_LONG: Long = -197
    private val DEFAULT_NULLABLE_STRING: String = "null string"
    private val DEFAULT_NULLABLE_LIST: String = "[]"

    /**
     * Getters that return non-null types fall back to these values in two cases: when the key was
     * never written, and when the sentinel for null is stored.
     */
    private val DEFAULT_TRACKING_URL: String = "https://tracking.example/v1/aaf/requests"
    private val DEFAULT_NON_TRACKING_URL: String = "https://non-tracking.example/v1/aaf/requests"
    private val DEFAULT_ERROR_URL: String = "https://errors.example/v1/errors"
    private val DEFAULT_AD_REPORT_URL: String = "https://ad-report.example/?id={{AD_ID}}"
    private val DEFAULT_HEADERS: String = "{}"
    /**
     * Using the sentinel as the default makes an absent key read as null, the same as an
     * explicitly stored null.
     */
    private val DEFAULT_FREQUENCY_CAP_IMPRESSIONS: Int = DEFAULT_NULLABLE_INT
    private val DEFAULT_FREQUENCY_CAP_DURATION: Float = DEFAULT_NULLABLE_FLOAT
    private val DEFAULT_REWARDED_VOLUME_THRESHOLD: Float = 0.3F
    private val DEFAULT_SKIPPABLE_VOLUME_THRESHOLD: Float = 0.1F
    private var DEFAULT_BACKGROUND_VOLUME_THRESHOLD: Float = 0F
    private val DEFAULT_RAISE_VOLUME_NOTICE_LABEL: String = "Raise volume to earn your reward"
    private val DEFAULT_UNMUTE_NOTICE_LABEL: String = "Unmute phone to earn your reward"
    private val DEFAULT_RAISE_VOLUME_BUTTON_LABEL: String = "Turn Up Volume"
    private val DEFAULT_CLOSE_AD_BUTTON_LABEL: String = "Stop Ad"
    private val DEFAULT_REPORT_AD_BUTTON_LABEL: String = "Report Ad"
    private var DEFAULT_COPPA_APPLIES: Boolean = false
    private var DEFAULT_GDPR_APPLIES: Boolean = false
    private val DEFAULT_REQUEST_TIMEOUT = 7L
    /**
     * Kept as JSON text so the Gson parse in audioMimeTypes and bannerMimeTypes handles the
     * default and stored values the same way.
     */
    private val DEFAULT_AUDIO_MIME_TYPES: String = "[\"audio/mpeg\",\"audio/wav\",\"audio/ogg\"]"
    private val DEFAULT_BANNER_MIME_TYPES: String = "[\"image/jpeg\",\"image/png\", \"image/gif\"]"
    private val DEFAULT_ALLOW_MARKUP = true
    /**
     * Written values are scaled by 1000 in setSessionConfiguration. A configured 5 is stored as
     * 5000, which equals this default.
     */
    private val DEFAULT_TIME_UNTIL_SKIP_APPEARS: Long = 5000
    private var DEFAULT_MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR: Long = 0
    private val DEFAULT_MAX_AD_CACHE_ATTEMPTS: Int = DEFAULT_NULLABLE_INT
    private val DEFAULT_CACHED_AD_UNITS: String =  "[]"
    private val DEFAULT_AD_CACHE_INTERVAL: Float = DEFAULT_NULLABLE_FLOAT
    private val DEFAULT_AD_CACHE_MAX_IMPRESSIONS: Int = DEFAULT_NULLABLE_INT
    private val DEFAULT_MAX_ADS = 1
    private val DEFAULT_OPEN_MEASUREMENT_IMPRESSION_DELAY: Long = 400

    /**
     * Returns null when the stored text equals the string sentinel, or when reading throws. For
     * example, getString throws ClassCastException when the key holds a non-string value. When the
     * key is absent, defaultValue is returned unchanged.
     */
    override fun getSharedPreferencesNullableString(key: String, defaultValue: String): String? =
        try {
            preferenceInstance.getString(
                key,
                defaultValue
            ).let { stringValue ->
                if (stringValue != DEFAULT_NULLABLE_STRING) {
                    stringValue
                } else {
                    null
                }
            }

        } catch (e: Exception) {
            null
        }

    /**
     * Any stored Int equal to the sentinel reads as null, including a real value of -197. Passing
     * the sentinel as defaultValue makes a missing key read as null too.
     */
    override fun getSharedPreferencesNullableInt(key: String, defaultValue: Int): Int? =
        try {
            preferenceInstance.getInt(
                key,
                defaultValue
            ).let { intValue ->
                if (intValue != DEFAULT_NULLABLE_INT) {
                    intValue
                } else {
                    null
                }
            }

        } catch (e: Exception) {
            null
        }

    /**
     * Handles lists stored as JSON arrays. A missing key falls back to defaultValue serialized to
     * JSON. Any read or parse failure yields null rather than an exception.
     */
    override fun getSharedPreferencesNullableList(key: String, defaultValue: List<String>): List<String>? =
        try {
            val stringValue = preferenceInstance.getString(key, Gson().toJson(defaultValue))

            // The anonymous TypeToken subclass captures the generic List<String> type, which Gson
            // needs to deserialize element types.
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson(stringValue, type) as List<String>
        } catch (e: Exception) {
            null
        }

    /**
     * Runs three independent resets. Afterwards, frequencyCapImpressions, frequencyCapDuration,
     * maxAdCacheAttempts, adCacheInterval and adCacheMaxImpressions read as null.
     */
    override fun revertToDefaultConfigurationForCriticalValues() {
        resetFrequencyCapping()
        resetCountryAdAvailability()
        resetAdCachingConfiguration()
    }

    /**
     * Storing null writes the sentinel, so both frequency-cap getters then return null.
     */
    private fun resetFrequencyCapping() {
        setSharedPreferencesInt(FREQUENCY_CAP_IMPRESSIONS_KEY, null)
        setSharedPreferencesFloat(FREQUENCY_CAP_DURATION_KEY, null)
    }

    /**
     * Does nothing when no country is stored or it cannot be read. Otherwise it rewrites the
     * country with every ad's available flag set to true. copy keeps each ad's other fields as
     * they were.
     */
    private fun resetCountryAdAvailability() {
        country?.let { currentCountry ->
            val resetAds: List<CountryAd> = currentCountry.ads.map { ad ->
                ad.copy(available = true)
            }

            // Only code and the reset ads are passed to the constructor, so any other Country
            // property takes its constructor default.
            val updatedCountry = Country(
                code = currentCountry.code,
                ads = resetAds,
            )

            setSharedPreferencesString(
                COUNTRY_KEY,
                Gson().toJson(updatedCountry)
            )
        }
    }

    /**
     * After this, cachedAdUnits reads null: the string sentinel becomes null, and Gson's fromJson
     * on a null string returns null.
     */
    private fun resetAdCachingConfiguration() {
        setSharedPreferencesInt(MAX_AD_CACHE_ATTEMPTS_KEY, null)
        setSharedPreferencesFloat(AD_CACHE_INTERVAL_KEY, null)
        setSharedPreferencesString(CACHED_AD_UNITS_KEY, null)
        setSharedPreferencesInt(AD_CACHE_MAX_IMPRESSIONS_KEY, null)
    }

    /**
     * Same pattern as the Int variant. The comparison is exact, so only a stored value of exactly
     * -197F maps to null.
     */
    override fun getSharedPreferencesNullableFloat(key: String, defaultValue: Float): Float? =
        try {
            preferenceInstance.getFloat(key, defaultValue).let { floatValue ->
                if (floatValue != DEFAULT_NULLABLE_FLOAT) {
                    floatValue
                } else {
                    null
                }
            }

        } catch (e: Exception) {
            null
        }

    /**
     * Same pattern as the Int variant, using the Long sentinel.
     */
    override fun getSharedPreferencesNullableLong(key: String, defaultValue: Long): Long? =
        try {
            preferenceInstance.getLong(key, defaultValue).let { longValue ->
                if (longValue != DEFAULT_NULLABLE_LONG) {
                    longValue
                } else {
                    null
                }
            }

        } catch (e: Exception) {
            null
        }

    /**
     * Each setter opens its own editor and applies it at once, so a series of setter calls
     * produces a series of separate asynchronous writes.
     */
    override fun setSharedPreferencesString(key: String, value: String?) {
        val editor = preferenceInstance.edit()
        // A null value is written as the sentinel text, which getSharedPreferencesNullableString
        // later turns back into null.
        editor.putString(key, value ?: DEFAULT_NULLABLE_STRING)
        editor.apply()
    }

    /**
     * A null value is written as the Int sentinel, so getSharedPreferencesNullableInt later
     * returns null.
     */
    override fun setSharedPreferencesInt(key: String, value: Int?) {
        val editor = preferenceInstance.edit()
        editor.putInt(key, value ?: DEFAULT_NULLABLE_INT)
        editor.apply()
    }

    /**
     * A null value is written as the Float sentinel, so getSharedPreferencesNullableFloat later
     * returns null.
     */
    override fun setSharedPreferencesFloat(key: String, value: Float?) {
        val editor = preferenceInstance.edit()
        editor.putFloat(key, value ?: DEFAULT_NULLABLE_FLOAT)
        editor.apply()
    }

    /**
     * A null value is written as the Long sentinel, so getSharedPreferencesNullableLong later
     * returns null.
     */
    override fun setSharedPreferencesLong(key: String, value: Long?) {
        val editor = preferenceInstance.edit()
        editor.putLong(key, value ?: DEFAULT_NULLABLE_LONG)
        editor.apply()
    }

    fun setSessionConfiguration(config: SessionConfiguration) {
        // This editor only carries the three putBoolean calls. Every other value goes through the
        // setters, which commit on their own editors.
        val editor = preferenceInstance.edit()

        setSharedPreferencesString(TRACKING_URL_KEY, config.trackingURL)
        setSharedPreferencesString(NON_TRACKING_URL_KEY, config.nonTrackingURL)
        setSharedPreferencesString(ERROR_URL_KEY, config.errorURL)
        setSharedPreferencesString(AD_REPORT_URL_KEY, config.adReportURL)
        // Maps and lists are stored as JSON text, and their getters parse it back with a
        // TypeToken.
        setSharedPreferencesString(HEADERS_KEY, Gson().toJson(config.headers))
        setSharedPreferencesInt(FREQUENCY_CAP_IMPRESSIONS_KEY, config.frequencyCapImpressions)
        setSharedPreferencesFloat(FREQUENCY_CAP_DURATION_KEY, config.frequencyCapDuration)
        setSharedPreferencesFloat(REWARDED_VOLUME_THRESHOLD_KEY, config.rewardedVolumeThreshold)
        setSharedPreferencesFloat(
            SKIPPABLE_VOLUME_THRESHOLD_KEY,
            config.skippableVolumeThreshold
        )
        setSharedPreferencesFloat(
            BACKGROUND_VOLUME_THRESHOLD_KEY,
            config.backgroundVolumeThreshold
        )
        setSharedPreferencesString(
            RAISE_VOLUME_NOTICE_LABEL_KEY,
            config.raiseVolumeNoticeLabel
        )
        setSharedPreferencesString(UNMUTE_NOTICE_LABEL_KEY, config.unmuteNoticeLabel)
        setSharedPreferencesString(
            RAISE_VOLUME_BUTTON_LABEL_KEY,
            config.raiseVolumeButtonLabel
        )
        setSharedPreferencesString(CLOSE_AD_BUTTON_LABEL_KEY, config.closeAdButtonLabel)
        setSharedPreferencesString(REPORT_AD_BUTTON_LABEL_KEY, config.reportAdLabel)
        // The booleans are not nullable and bypass the sentinel scheme. They become visible only
        // when the final apply on this editor runs.
        editor.putBoolean(COPPA_APPLIES_KEY, config.coppaApplies)
        editor.putBoolean(GDPR_APPLIES_KEY, config.gdprApplies)
        setSharedPreferencesLong(REQUEST_TIMEOUT_KEY, config.requestTimeout)
        setSharedPreferencesString(AUDIO_MIME_TYPES_KEY, Gson().toJson(config.audioMimeTypes))
        setSharedPreferencesString(
            BANNER_MIME_TYPES_KEY,
            Gson().toJson(config.bannerMimeTypes)
        )
        // A null country serializes to the JSON text null, which the country getter parses back to
        // null.
        setSharedPreferencesString(COUNTRY_KEY, Gson().toJson(config.country))
        editor.putBoolean(ALLOW_MARKUP_KEY, config.allowMarkup)
        // Scaled by 1000 before storing. For example, 3 is stored as 3000. A null value stays null
        // and is stored as the sentinel.
        setSharedPreferencesLong(
            TIME_UNTIL_SKIP_APPEARS_KEY,
            config.timeUntilSkipAppears?.let { it * 1000 })
        setSharedPreferencesLong(
            MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR_KEY,
            config.minAdDurationForSkipButtonToAppear?.let { it * 1000 })
        // When adCache is null, every ad-cache entry below is stored as its null sentinel.
        setSharedPreferencesInt(MAX_AD_CACHE_ATTEMPTS_KEY, config.adCache?.maxRetries)
        // retryInterval is narrowed to Float for storage. adCacheInterval widens it back, so 0.1
        // reads as 0.10000000149011612.
        setSharedPreferencesFloat(AD_CACHE_INTERVAL_KEY, config.adCache?.retryInterval?.toFloat())
        // With a null adCache, Gson writes the JSON text null, and cachedAdUnits then reads it as
        // null.
        setSharedPreferencesString(CACHED_AD_UNITS_KEY, Gson().toJson(config.adCache?.units))
        setSharedPreferencesInt(
            AD_CACHE_MAX_IMPRESSIONS_KEY,
            config.adCache?.maxImpressions
        )
        setSharedPreferencesInt(MAX_ADS_KEY, config.maxAds)
        setSharedPreferencesLong(
            OPEN_MEASUREMENT_IMPRESSION_DELAY_KEY,
            config.omImpressionDelay
        )

        // Commits only the three booleans. Without this call, COPPA, GDPR and allowMarkup would
        // not be saved.
        editor.apply()
    }

    /**
     * The URL and label getters that follow share one shape. A missing key returns the default
     * through getString, and a stored null sentinel returns it through the elvis operator.
     */
    val trackingURL: String
        get() = getSharedPreferencesNullableString(
            TRACKING_URL_KEY,
            DEFAULT_TRACKING_URL
        ) ?: DEFAULT_TRACKING_URL

    val nonTrackingURL: String
        get() = getSharedPreferencesNullableString(
            NON_TRACKING_URL_KEY,
            DEFAULT_NON_TRACKING_URL
        ) ?: DEFAULT_NON_TRACKING_URL

    val errorURL: String
        get() = getSharedPreferencesNullableString(
            ERROR_URL_KEY,
            DEFAULT_ERROR_URL
        ) ?: DEFAULT_ERROR_URL

    val adReportURL: String
        get() = getSharedPreferencesNullableString(
            AD_REPORT_URL_KEY,
            DEFAULT_AD_REPORT_URL
        ) ?: DEFAULT_AD_REPORT_URL

    /**
     * Parses the stored JSON object into a string map. The default "{}" yields an empty map.
     */
    val headers: Map<String, String>
        get() = Gson().fromJson(
            getSharedPreferencesNullableString(
                HEADERS_KEY,
                DEFAULT_HEADERS
            ),
            object : TypeToken<Map<String, String>>() {}.type
        )

    /**
     * Stays nullable. Null covers a missing key, a stored null, a reset, or a read failure.
     */
    val frequencyCapImpressions: Int?
        get() = getSharedPreferencesNullableInt(
            FREQUENCY_CAP_IMPRESSIONS_KEY,
            DEFAULT_FREQUENCY_CAP_IMPRESSIONS
        )

    val frequencyCapDuration: Float?
        get() = getSharedPreferencesNullableFloat(
            FREQUENCY_CAP_DURATION_KEY,
            DEFAULT_FREQUENCY_CAP_DURATION
        )

    /**
     * The volume thresholds that follow fall back to their defaults when nothing is stored or null
     * was stored.
     */
    val rewardedVolumeThreshold: Float
        get() = getSharedPreferencesNullableFloat(
            REWARDED_VOLUME_THRESHOLD_KEY,
            DEFAULT_REWARDED_VOLUME_THRESHOLD
        ) ?: DEFAULT_REWARDED_VOLUME_THRESHOLD

    val skippableVolumeThreshold: Float
        get() = getSharedPreferencesNullableFloat(
            SKIPPABLE_VOLUME_THRESHOLD_KEY,
            DEFAULT_SKIPPABLE_VOLUME_THRESHOLD
        ) ?: DEFAULT_SKIPPABLE_VOLUME_THRESHOLD

    val backgroundVolumeThreshold: Float
        get() = getSharedPreferencesNullableFloat(
            BACKGROUND_VOLUME_THRESHOLD_KEY,
            DEFAULT_BACKGROUND_VOLUME_THRESHOLD
        ) ?: DEFAULT_BACKGROUND_VOLUME_THRESHOLD

    val raiseVolumeNoticeLabel: String
        get() = getSharedPreferencesNullableString(
            RAISE_VOLUME_NOTICE_LABEL_KEY,
            DEFAULT_RAISE_VOLUME_NOTICE_LABEL
        ) ?: DEFAULT_RAISE_VOLUME_NOTICE_LABEL

    val unmuteNoticeLabel: String
        get() = getSharedPreferencesNullableString(
            UNMUTE_NOTICE_LABEL_KEY,
            DEFAULT_UNMUTE_NOTICE_LABEL
        ) ?: DEFAULT_UNMUTE_NOTICE_LABEL

    val raiseVolumeButtonLabel: String
        get() = getSharedPreferencesNullableString(
            RAISE_VOLUME_BUTTON_LABEL_KEY,
            DEFAULT_RAISE_VOLUME_BUTTON_LABEL
        ) ?: DEFAULT_RAISE_VOLUME_BUTTON_LABEL

    val closeAdButtonLabel: String
        get() = getSharedPreferencesNullableString(
            CLOSE_AD_BUTTON_LABEL_KEY,
            DEFAULT_CLOSE_AD_BUTTON_LABEL
        ) ?: DEFAULT_CLOSE_AD_BUTTON_LABEL

    val reportAdButtonLabel: String
        get() = getSharedPreferencesNullableString(
            REPORT_AD_BUTTON_LABEL_KEY,
            DEFAULT_REPORT_AD_BUTTON_LABEL
        ) ?: DEFAULT_REPORT_AD_BUTTON_LABEL

    /**
     * Read directly, because booleans are stored without a sentinel. A missing key gives false.
     */
    val coppaApplies: Boolean
        get() = preferenceInstance.getBoolean(COPPA_APPLIES_KEY, DEFAULT_COPPA_APPLIES)

    val gdprApplies: Boolean
        get() = preferenceInstance.getBoolean(GDPR_APPLIES_KEY, DEFAULT_GDPR_APPLIES)

    /**
     * Returns the stored Long as written, or 7 when nothing or null was stored.
     */
    val requestTimeout: Long
        get() = getSharedPreferencesNullableLong(
            REQUEST_TIMEOUT_KEY,
            DEFAULT_REQUEST_TIMEOUT
        ) ?: DEFAULT_REQUEST_TIMEOUT

    /**
     * Parses the stored JSON array. The default yields the three audio types listed in
     * DEFAULT_AUDIO_MIME_TYPES.
     */
    val audioMimeTypes: List<String>
        get() = Gson().fromJson(
            getSharedPreferencesNullableString(AUDIO_MIME_TYPES_KEY, DEFAULT_AUDIO_MIME_TYPES),
            object : TypeToken<List<String>>() {}.type
        )

    val bannerMimeTypes: List<String>
        get() = Gson().fromJson(
            getSharedPreferencesNullableString(BANNER_MIME_TYPES_KEY, DEFAULT_BANNER_MIME_TYPES),
            object : TypeToken<List<String>>() {}.type
        )

    /**
     * Null when nothing is stored, because the "{}" default matches the check. The preference is
     * read a second time for the parse.
     */
    val country: Country?
        get() = if (getSharedPreferencesNullableString(COUNTRY_KEY, "{}") == "{}") {
            null
        } else {
            // When the string sentinel is stored, the read returns null and fromJson yields null.
            // Stored JSON text null also parses to null.
            Gson().fromJson(
                getSharedPreferencesNullableString(COUNTRY_KEY, "{}"),
                Country::class.java
            )
        }

    /**
     * A missing key gives true.
     */
    val allowMarkup: Boolean
        get() = preferenceInstance.getBoolean(ALLOW_MARKUP_KEY, DEFAULT_ALLOW_MARKUP)

    /**
     * Returns the scaled value written by setSessionConfiguration, or 5000 when nothing or null
     * was stored.
     */
    val timeUntilSkipAppears: Long
        get() = getSharedPreferencesNullableLong(
            TIME_UNTIL_SKIP_APPEARS_KEY, DEFAULT_TIME_UNTIL_SKIP_APPEARS
        ) ?: DEFAULT_TIME_UNTIL_SKIP_APPEARS

    /**
     * Returns the scaled value, or 0 when nothing or null was stored.
     */
    val minAdDurationForSkipButtonToAppear: Long
        get() = getSharedPreferencesNullableLong(
            MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR_KEY, DEFAULT_MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR
        ) ?: DEFAULT_MIN_AD_DURATION_FOR_SKIP_BUTTON_TO_APPEAR

    /**
     * Nullable, because the default is the Int sentinel.
     */
    val maxAdCacheAttempts: Int?
        get() = getSharedPreferencesNullableInt(MAX_AD_CACHE_ATTEMPTS_KEY, DEFAULT_MAX_AD_CACHE_ATTEMPTS)

    /**
     * Unlike the other list getters, this one catches parse errors and returns null instead of
     * throwing.
     */
    val cachedAdUnits: List<String>?
        get() = try {
            Gson().fromJson(getSharedPreferencesNullableString(CACHED_AD_UNITS_KEY, DEFAULT_CACHED_AD_UNITS),
                object : TypeToken<List<String>>() {}.type)
        } catch(exception: Exception) {
            null
        }

    /**
     * Nullable: the sentinel default and the reset both read as null. Non-null values are widened
     * from the stored Float.
     */
    val adCacheInterval: Double?
        get() = getSharedPreferencesNullableFloat(AD_CACHE_INTERVAL_KEY, DEFAULT_AD_CACHE_INTERVAL)?.toDouble()

    val adCacheMaxImpressions: Int?
        get() = getSharedPreferencesNullableInt(
            AD_CACHE_MAX_IMPRESSIONS_KEY,
            DEFAULT_AD_CACHE_MAX_IMPRESSIONS
        )

    /**
     * A null stored by setSessionConfiguration reads back as 1, not as null.
     */
    val maxAds: Int
        get() = getSharedPreferencesNullableInt(MAX_ADS_KEY, DEFAULT_MAX_ADS) ?: DEFAULT_MAX_ADS

    /**
     * Falls back to 400 when nothing or null was stored.
     */
    val omImpressionDelay: Long
        get() = getSharedPreferencesNullableLong(
            OPEN_MEASUREMENT_IMPRESSION_DELAY_KEY,
            DEFAULT_OPEN_MEASUREMENT_IMPRESSION_DELAY
        ) ?: DEFAULT_OPEN_MEASUREMENT_IMPRESSION_DELAY
}

/*
 * Assembles the Device part of a request in one createDevice call, reading the configuration,
 * audio, locales, location and network afresh each time, so nothing carries over between requests.
 * The caller supplies the ids and the volume. The SDK's own id is dropped unless
 * isInternalDeviceIdAvailable is true, and a third-party id whose id is null is left out entirely.
 * The location and network helpers return null rather than failing the whole description.
 */
package com.evtavio.sdk.utility

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.evtavio.sdk.data.requests.Audio
import com.evtavio.sdk.data.requests.Bandwidth
import com.evtavio.sdk.data.requests.Device
import com.evtavio.sdk.data.requests.DeviceType
import com.evtavio.sdk.data.requests.Languages
import com.evtavio.sdk.data.requests.Location
import com.evtavio.sdk.data.requests.Network
import com.evtavio.sdk.data.requests.Orientation
import com.evtavio.sdk.data.requests.Platform
import com.evtavio.sdk.data.requests.ThirdPartyDeviceID
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IDeviceUtility
import com.evtavio.sdk.managers.DeviceManager
import com.evtavio.sdk.managers.EvtavioSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Describes the device for session and ad requests. Ids are included only as the settings allow,
 * the location only with sendGeoLocation on and a location permission granted.
 */
internal class DeviceUtility(
    private val evtavioSettings: EvtavioSettings,
    private val amDebug: IAMDebug
) : IDeviceUtility {

    override fun createDevice(
        context: Context,
        platform: Platform,
        deviceId: ThirdPartyDeviceID,
        evtavioDeviceId: String?,
        soundLevel: Float,
        isInternalDeviceIdAvailable: Boolean
    ): Device {
        val configuration = context.resources.configuration
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The locale list is ordered by the user's preference; its first entry becomes the primary
        // language.
        val locales = ConfigurationCompat.getLocales(configuration)
        // A smallest width of 600dp or more counts as a tablet, so a 600dp device is TABLET and a
        // 411dp one MOBILE. Primary falls back to the JVM default when the list is empty, and the
        // remaining locales keep their order as secondary, skipping nulls. Silent is true in both
        // vibrate and silent ringer modes, and the time carries the device's local offset.
        return Device(
            id = if (isInternalDeviceIdAvailable) evtavioDeviceId else null,
            thirdPartyDeviceId = deviceId.takeIf { it.id != null },
            platform = platform,
            type = if (configuration.smallestScreenWidthDp >= 600) DeviceType.TABLET else DeviceType.MOBILE,
            model = Build.MODEL,
            orientation = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT,
            time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()),
            languages = Languages(
                primary = (locales[0] ?: Locale.getDefault()).language,
                secondary = (1 until locales.size()).mapNotNull { locales[it]?.language }
            ),
            location = if (evtavioSettings.sendGeoLocation) getLocation(context) else null,
            audio = Audio(
                silent = audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL,
                volume = soundLevel.toDouble(),
                headphonesConnected = DeviceManager.isHeadphonesConnected
            ),
            network = getNetwork(context)
        )
    }

    private fun getLocation(context: Context): Location? {
        // Only ACCESS_COARSE_LOCATION is checked before the providers are read; without it no
        // location is sent even when sendGeoLocation is on.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            amDebug.log("Location permission not granted; no location sent.")
            return null
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Among the enabled providers' last known fixes, the one with the newest time wins; no
        // fresh fix is requested, and with no fix at all the result is null.
        return locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { Location(it.latitude, it.longitude) }
    }

    private fun getNetwork(context: Context): Network? {
        // Any exception while reading the system services, such as a SecurityException, gives a
        // null network instead of failing createDevice.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Bandwidth is set only for Wi-Fi, so cellular or no active network leaves it null; an
            // empty operator name becomes a null carrier.
            Network(
                bandwidth = if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) Bandwidth.WIFI else null,
                carrier = telephonyManager.networkOperatorName.takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            amDebug.log("Failed to read the network: ${e.message}")
            null
        }
    }
}

/*
 * Gives the server this phone's id, name and versions as plain strings. The id is a name-based
 * (MD5) UUID of six Build fields joined with '|', so two phones whose six fields all match get the
 * same id.
 */
package com.drabelia.smsgateway

import android.os.Build
import java.util.UUID

/**
 * What the server is told about this phone. Callers have no Context, so everything comes from
 * android.os.Build, and the id is the same on every call and every start.
 */
object DeviceInfo {

    // Must match android:versionName in AndroidManifest.xml.
    private const val APP_VERSION = "1.0"

    fun getDeviceId(): String {
        val hardware = listOf(
            Build.BRAND,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.BOARD,
            Build.HARDWARE
        ).joinToString("|")

        return UUID.nameUUIDFromBytes(hardware.toByteArray(Charsets.UTF_8)).toString()
    }

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getAppVersion(): String = APP_VERSION
}

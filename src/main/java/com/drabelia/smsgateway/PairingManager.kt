/*
 * Runs one pairing request off the main thread. The trimmed token and the identifiers read from
 * DeviceInfo go to DevicePairing.pairDevice, and the raw response text is reduced to a success
 * flag and a message for the user. Results reach the callback on the worker thread, so callers
 * that touch views must switch to the UI thread themselves.
 */
package com.drabelia.smsgateway

object PairingManager {

    fun pair(
        token: String,
        callback: (success: Boolean, message: String) -> Unit
    ) {

        // A new thread starts for each call, so overlapping calls run at the same time and share
        // no state here.
        Thread {

            try {

                val cleanToken = token.trim()

                // A token made only of whitespace trims to empty and is rejected before any
                // network call.
                if (cleanToken.isEmpty()) {
                    callback(false, "Pairing code is empty")
                    return@Thread
                }

                val response = DevicePairing.pairDevice(
                    token = cleanToken,
                    deviceId = DeviceInfo.getDeviceId(),
                    deviceName = DeviceInfo.getDeviceName(),
                    network = "WiFi",
                    sim1 = "SIM 1",
                    sim2 = "SIM 2",
                    androidVersion = DeviceInfo.getAndroidVersion(),
                    gatewayVersion = DeviceInfo.getAppVersion()
                )

                // Success is a plain substring test on the raw text. It matches only the compact
                // form "success":true, in any letter case, so a response written as "success":
                // true counts as a failure.
                val success =
                    response.contains("\"success\":true", ignoreCase = true)

                if (success) {

                    callback(
                        true,
                        "Device connected successfully"
                    )

                } else {

                    if (response.isNotBlank()) {

                        callback(
                            false,
                            "Server Response:\n$response"
                        )

                    } else {

                        callback(
                            false,
                            "Server ne empty response diya."
                        )
                    }
                }

            } catch (e: Exception) {

                // Any exception thrown by DevicePairing or DeviceInfo ends up here, and a null
                // exception message is shown as Unknown error.
                callback(
                    false,
                    "Connection Error:\n${e.message ?: "Unknown error"}"
                )
            }

        }.start()
    }
}

/*
 * Wraps one blocking form POST to the pairing endpoint in ApiClient.postRequest, mapping its eight
 * arguments to snake_case form fields.
 */
package com.drabelia.smsgateway

/**
 * Sends a pairing code with this phone's details to the server.
 */
object DevicePairing {

    private const val PAIR_URL = "https://sms.gateway.example/api/pair-device.php"

    /**
     * Blocks until the server answers and returns its body, error bodies included.
     */
    fun pairDevice(
        token: String,
        deviceId: String,
        deviceName: String,
        network: String,
        sim1: String,
        sim2: String,
        androidVersion: String,
        gatewayVersion: String
    ): String {
        // mapOf keeps insertion order, so the body lists the fields in this order, starting with
        // token. postRequest URL-encodes every value, so a '&' or a space in a device name does
        // not split the body into extra fields.
        return ApiClient.postRequest(
            PAIR_URL,
            mapOf(
                "token" to token,
                "device_id" to deviceId,
                "device_name" to deviceName,
                "network" to network,
                "sim1" to sim1,
                "sim2" to sim2,
                "android_version" to androidVersion,
                "gateway_version" to gatewayVersion
            )
        )
    }
}

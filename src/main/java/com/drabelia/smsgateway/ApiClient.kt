/*
 * Sends GET and form-encoded POST requests with HttpURLConnection and returns the reply body as
 * text. Each call opens its own connection, sets 15 s connect and read timeouts and disconnects in
 * a finally block, so the object keeps no state between calls. get reads inputStream directly and
 * so throws on an error status. postRequest checks the status first and returns the error body
 * instead, so its callers must read the body to tell failure from success.
 */
package com.drabelia.smsgateway

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's HTTP calls to its server. Both block the calling thread, so they must not run on the
 * main thread.
 */
object ApiClient {

    /**
     * Returns the body of a GET. Throws when the server can't be reached or answers with an error
     * status.
     */
    fun get(urlString: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // bufferedReader decodes as UTF-8 by default, whatever charset the server declares,
            // and use closes the reader before disconnect runs.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun postRequest(
        urlString: String,
        parameters: Map<String, String>
    ): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            // 15 s each for connect and read, so a stalled server holds a thread for roughly 30 s
            // at most.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // doOutput must be set before connecting, or outputStream cannot be opened for the
            // form body.
            connection.doOutput = true
            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )

            // Builds a form body with UTF-8 URL-encoding. For example,
            // {"job_id":"7","status":"sent"} becomes job_id=7&status=sent.
            val postData = parameters.entries.joinToString("&") { entry ->
                val key = URLEncoder.encode(entry.key, "UTF-8")
                val value = URLEncoder.encode(entry.value, "UTF-8")
                "$key=$value"
            }

            connection.outputStream.use { output ->
                output.write(postData.toByteArray(Charsets.UTF_8))
                output.flush()
            }

            // Reading responseCode waits for the server's reply. It throws only when no reply
            // arrives, not for an error status.
            val responseCode = connection.responseCode

            // Non-2xx responses are read from the error stream
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // So a 403 with a JSON body comes back exactly like a 200 one.
                connection.errorStream
            }

            // errorStream can be null, and then the result is "".
            return stream?.bufferedReader()?.use {
                it.readText()
            } ?: ""
        } finally {
            // Disconnects even when writing or reading throws. The exception still reaches the
            // caller.
            connection.disconnect()
        }
    }
}

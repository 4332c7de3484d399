package com.drabelia.smsgateway.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Stand-in for the SMS gateway's server, which can't be had here: a small working server that
 * answers each call the app makes, over HTTPS on 127.0.0.1:443. stubs/hosts points the app's host
 * names at it and stubs/keystore.sh makes its certificate; the JVM options that use them are in
 * pom.xml. Pairing codes and jobs are put in by the code that starts it.
 */
class GatewayServer {

    class Job(
        val id: Int,
        val deviceId: String,
        val phoneNumber: String,
        val message: String,
        val simSlot: Int
    ) {
        var taken = false
        @Volatile var status: String? = null
        @Volatile var errorMessage: String? = null
    }

    private val pairingCodes = mutableSetOf<String>()
    private val pairedDevices = mutableSetOf<String>()
    private val jobs = mutableListOf<Job>()
    private lateinit var server: HttpsServer

    fun start(): GatewayServer {
        val storeFile = System.getProperty("javax.net.ssl.trustStore")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(storeFile).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/") {
                reply(exchange, 200, "<html><body>SMS Gateway server</body></html>")
            } else {
                reply(exchange, 404, "Not found")
            }
        }
        server.createContext("/api/pair-device.php") { reply(it, form(it)) { f -> pair(f) } }
        server.createContext("/api/sms-pull.php") { reply(it, form(it)) { f -> pull(f) } }
        server.createContext("/api/sms-status.php") { reply(it, form(it)) { f -> status(f) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun issuePairingCode(): String {
        val code = "PAIR_" + (100000..999999).random()
        pairingCodes.add(code)
        return code
    }

    @Synchronized
    fun isPaired(deviceId: String) = deviceId in pairedDevices

    @Synchronized
    fun queueJob(deviceId: String, phoneNumber: String, message: String, simSlot: Int): Job {
        val job = Job(jobs.size + 1, deviceId, phoneNumber, message, simSlot)
        jobs.add(job)
        return job
    }

    /** A code that this server issued pairs the device once; any other code is refused. */
    @Synchronized
    private fun pair(form: Map<String, String>): Pair<Int, JSONObject> {
        val deviceId = form["device_id"].orEmpty()

        if (deviceId.isBlank() || !pairingCodes.remove(form["token"])) {
            return 403 to result(false, "Invalid or expired pairing code")
        }

        pairedDevices.add(deviceId)
        return 200 to result(true, "Device paired")
    }

    /** Hands out the oldest pending job of a paired device and marks it taken. */
    @Synchronized
    private fun pull(form: Map<String, String>): Pair<Int, JSONObject> {
        val deviceId = form["device_id"].orEmpty()

        if (deviceId !in pairedDevices) {
            return 403 to result(false, "Device not paired")
        }

        val job = jobs.firstOrNull { it.deviceId == deviceId && !it.taken }
        job?.taken = true

        val jobJson = job?.let {
            JSONObject()
                .put("id", it.id)
                .put("phone_number", it.phoneNumber)
                .put("message", it.message)
                .put("sim_slot", it.simSlot)
        }

        return 200 to result(true, "OK")
            .put("data", JSONObject().put("job", jobJson ?: JSONObject.NULL))
    }

    /** Records the status and error that the device reports for one of its jobs. */
    @Synchronized
    private fun status(form: Map<String, String>): Pair<Int, JSONObject> {
        val job = jobs.firstOrNull {
            it.id.toString() == form["job_id"] && it.deviceId == form["device_id"]
        } ?: return 404 to result(false, "Job not found")

        job.status = form["status"]
        job.errorMessage = form["error_message"]
        return 200 to result(true, "Status recorded")
    }

    private fun result(success: Boolean, message: String) =
        JSONObject().put("success", success).put("message", message)

    private fun form(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        return body.split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun reply(
        exchange: HttpExchange,
        form: Map<String, String>,
        handler: (Map<String, String>) -> Pair<Int, JSONObject>
    ) {
        val (code, json) = if (exchange.requestMethod == "POST") {
            handler(form)
        } else {
            405 to result(false, "POST only")
        }
        reply(exchange, code, json.toString())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

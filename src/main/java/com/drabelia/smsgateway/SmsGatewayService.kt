/*
 * Runs a foreground service that repeatedly asks a server for one pending SMS job, sends it
 * through SmsSender and reports the outcome back to the server. onCreate posts the persistent
 * notification, and onStartCommand starts a single polling thread guarded by serviceRunning. Each
 * loop pass calls processSmsQueue, which parses the reply and hands any job to processSmsJob.
 * processSmsJob checks and normalizes the job fields, sends the message, and reportStatus posts
 * "sent" or "failed" on its own short-lived thread. onDestroy clears the flag and interrupts the
 * polling thread so the loop ends.
 */
package com.drabelia.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import org.json.JSONObject

class SmsGatewayService : Service() {

    companion object {
        private const val TAG = "RZK_SMS"
        private const val CHANNEL_ID = "RZK_SMS_GATEWAY"
        private const val NOTIFICATION_ID = 1001
        private const val PULL_URL = "https://sms.gateway.example/api/sms-pull.php"
        private const val STATUS_URL = "https://sms.gateway.example/api/sms-status.php"
        private const val POLL_DELAY = 5000L
    }

    /**
     * Keeps a second polling thread from starting when the system calls onStartCommand again for
     * the same instance; onDestroy clears it to stop the loop.
     */
    private var serviceRunning = false
    private var pollingThread: Thread? = null

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "SMS Gateway Service Started")

        createNotificationChannel()
        // The channel must exist before this call, because on Android O and later the notification
        // is built against CHANNEL_ID.
        startForeground(NOTIFICATION_ID, createNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "SMS Gateway Service Running")

        if (!serviceRunning) {
            serviceRunning = true
            startSmsPolling()
        }

        // START_STICKY lets the system recreate the service after it is killed; the new instance
        // starts with serviceRunning false, so polling begins again.
        return START_STICKY
    }

    private fun startSmsPolling() {
        pollingThread = Thread {
            Log.d(TAG, "SMS Queue Polling Started")

            while (serviceRunning) {
                // Errors from one pass are logged and swallowed so that a network failure or a bad
                // reply does not end the loop.
                try {
                    processSmsQueue()
                } catch (e: Exception) {
                    Log.e(TAG, "Queue processing error", e)
                }

                // The wait follows each pass, so passes are spaced by processing time plus
                // POLL_DELAY (5000 ms), not started at a fixed rate.
                try {
                    Thread.sleep(POLL_DELAY)
                } catch (e: InterruptedException) {
                    // onDestroy interrupts the thread, and breaking here ends the loop at once
                    // instead of waiting for the next serviceRunning check.
                    break
                }
            }
        }

        pollingThread?.start()
    }

    private fun processSmsQueue() {
        val deviceId = DeviceInfo.getDeviceId()

        val response = ApiClient.postRequest(
            PULL_URL,
            mapOf("device_id" to deviceId)
        )

        // A blank reply is treated as no work for this pass, not as an error.
        if (response.isBlank()) {
            Log.d(TAG, "Server returned empty response")
            return
        }

        Log.d(TAG, "Queue Response: $response")

        try {
            val json = JSONObject(response)
            val success = json.optBoolean("success", false)

            if (!success) {
                Log.e(TAG, "Queue request failed")
                return
            }

            // A reply without "data" ends the pass silently, while a "data" object without "job"
            // is logged as an empty queue; each pass handles at most one job.
            val data = json.optJSONObject("data") ?: return
            val job = data.optJSONObject("job") ?: run {
                Log.d(TAG, "No pending SMS job")
                return
            }

            processSmsJob(job)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid queue response", e)
        }
    }

    /**
     * Each field is read from a list of alias keys in order, so a job with only "to" still yields
     * a phone number.
     */
    private fun processSmsJob(job: JSONObject) {
        val jobId = job.optString("id", "")
        val phoneNumber = getJobString(
            job,
            "phone_number",
            "phone",
            "mobile",
            "to",
            "number"
        )
        val message = getJobString(
            job,
            "message",
            "sms",
            "text",
            "body"
        )
        val requestedSimSlot = getJobInt(
            job,
            "sim_slot",
            "sim",
            "sim_id",
            "slot"
        )

        Log.d(TAG, "SMS Job: $jobId | $phoneNumber | SIM $requestedSimSlot")

        // Without an id there is nothing to report the failure against, so the job is dropped with
        // no status call.
        if (jobId.isBlank()) {
            Log.e(TAG, "SMS job ID missing")
            return
        }

        if (phoneNumber.isBlank()) {
            reportStatus(
                jobId = jobId,
                status = "failed",
                errorMessage = "Phone number missing"
            )
            return
        }

        if (message.isBlank()) {
            reportStatus(
                jobId = jobId,
                status = "failed",
                errorMessage = "SMS message missing"
            )
            return
        }

        // getJobInt already returns only 1 or 2, so this check only keeps simSlot in range if that
        // helper changes.
        val simSlot = if (requestedSimSlot == 1 || requestedSimSlot == 2) {
            requestedSimSlot
        } else {
            1
        }

        SmsSender.sendSms(
            context = this,
            phoneNumber = phoneNumber,
            message = message,
            simSlot = simSlot,
            callback = object : SmsSender.Callback {
                override fun onSuccess() {
                    Log.d(TAG, "SMS submitted successfully: $jobId")

                    // "sent" means SmsManager accepted the message without throwing; the radio
                    // result only reaches SmsSentReceiver, which logs it.
                    reportStatus(
                        jobId = jobId,
                        status = "sent",
                        errorMessage = ""
                    )
                }

                override fun onFailed(message: String) {
                    Log.e(TAG, "SMS failed: $jobId | $message")

                    reportStatus(
                        jobId = jobId,
                        status = "failed",
                        errorMessage = message
                    )
                }
            }
        )
    }

    /**
     * Runs the post on a new thread so callers, including SmsSender callbacks, do not wait on it;
     * a failed report is only logged and never retried.
     */
    private fun reportStatus(
        jobId: String,
        status: String,
        errorMessage: String
    ) {
        Thread {
            try {
                val deviceId = DeviceInfo.getDeviceId()

                val response = ApiClient.postRequest(
                    STATUS_URL,
                    mapOf(
                        "job_id" to jobId,
                        "status" to status,
                        "device_id" to deviceId,
                        "error_message" to errorMessage
                    )
                )

                Log.d(TAG, "Status Response: $response")
            } catch (e: Exception) {
                Log.e(TAG, "Unable to report SMS status", e)
            }
        }.start()
    }

    /**
     * Returns the first key whose value is not JSON null and not blank after trimming, e.g.
     * {"message":"  ","text":"Hi"} gives "Hi". The isNull check keeps a JSON null from being read
     * as the text "null".
     */
    private fun getJobString(
        job: JSONObject,
        vararg keys: String
    ): String {
        for (key in keys) {
            val value = if (job.isNull(key)) "" else job.optString(key, "").trim()

            if (value.isNotEmpty()) {
                return value
            }
        }

        return ""
    }

    /**
     * Returns the first present key whose value is 1 or 2, otherwise 1; other numbers and
     * non-numeric values (which optInt turns into 0) fall through to the next alias. Example:
     * {"sim":5,"slot":2} gives 2.
     */
    private fun getJobInt(
        job: JSONObject,
        vararg keys: String
    ): Int {
        for (key in keys) {
            if (job.has(key)) {
                val value = job.optInt(key, 0)

                if (value == 1 || value == 2) {
                    return value
                }
            }
        }

        return 1
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "RZK SMS Gateway",
                NotificationManager.IMPORTANCE_LOW
            )

            channel.description = "RZK SMS Gateway background service"

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("RZK SMS Gateway")
                .setContentText("SMS Gateway is running")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setOngoing(true)
                .build()
        } else {
            // Before Android O the builder takes no channel id.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("RZK SMS Gateway")
                .setContentText("SMS Gateway is running")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setOngoing(true)
                .build()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The flag is cleared before the interrupt so the loop cannot start another pass after it
        // wakes.
        serviceRunning = false
        pollingThread?.interrupt()
        pollingThread = null

        Log.d(TAG, "SMS Gateway Service Stopped")

        super.onDestroy()
    }
}

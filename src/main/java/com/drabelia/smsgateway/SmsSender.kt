/*
 * Sends one SMS on a background thread and reports the outcome to a Callback on that same thread.
 * It checks the SEND_SMS and READ_PHONE_STATE permissions and picks the active subscription whose
 * slot matches the 1-based simSlot. It then splits the text into parts and sends them as a
 * multipart message, and the system broadcasts each part's radio result to SmsSentReceiver.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.concurrent.atomic.AtomicInteger

object SmsSender {

    /**
     * Seeded from the clock truncated to Int and incremented for each message, so every
     * PendingIntent gets its own request code and FLAG_UPDATE_CURRENT does not overwrite an
     * earlier message's extras; the value wraps on overflow.
     */
    private val nextRequestCode = AtomicInteger(System.currentTimeMillis().toInt())

    interface Callback {
        fun onSuccess()
        fun onFailed(message: String)
    }

    fun sendSms(
        context: Context,
        phoneNumber: String,
        message: String,
        simSlot: Int,
        callback: Callback
    ) {
        Thread {
            try {
                if (
                    context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onFailed("SEND_SMS permission not granted")
                    return@Thread
                }

                if (
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onFailed("READ_PHONE_STATE permission not granted")
                    return@Thread
                }

                val subscriptionManager =
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                        as SubscriptionManager

                val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList

                if (activeSubscriptions.isNullOrEmpty()) {
                    callback.onFailed("No active SIM found")
                    return@Thread
                }

                // simSlotIndex is 0-based, so simSlot 2 matches index 1.
                val selectedSimIndex = simSlot - 1

                val selectedSubscription = activeSubscriptions.firstOrNull { info ->
                    info.simSlotIndex == selectedSimIndex
                }

                if (selectedSubscription == null) {
                    callback.onFailed("SIM $simSlot is not available")
                    return@Thread
                }

                val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SmsManager.getSmsManagerForSubscriptionId(
                        selectedSubscription.subscriptionId
                    )
                } else {
                    // Below API 22 the default manager is used, so the chosen subscription has no
                    // effect there.
                    SmsManager.getDefault()
                }

                val messageParts = smsManager.divideMessage(message)

                val sentIntent = Intent(context, SmsSentReceiver::class.java).apply {
                    putExtra("phone_number", phoneNumber)
                    putExtra("sim_slot", simSlot)
                }

                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                val sentPendingIntent = PendingIntent.getBroadcast(
                    context,
                    nextRequestCode.incrementAndGet(),
                    sentIntent,
                    flags
                )

                // Every part shares one PendingIntent, so a three-part message causes three
                // broadcasts with the same extras.
                val sentIntents = ArrayList<PendingIntent>()

                for (i in messageParts.indices) {
                    sentIntents.add(sentPendingIntent)
                }

                smsManager.sendMultipartTextMessage(
                    phoneNumber,
                    null,
                    messageParts,
                    sentIntents,
                    null
                )

                // Success here only means the send call returned; delivery to the radio is
                // reported later to SmsSentReceiver.
                callback.onSuccess()
            } catch (error: Exception) {
                // An exception without a message falls back to a fixed text so the callback always
                // receives a string.
                callback.onFailed(error.message ?: "SMS sending failed")
            }
        }.start()
    }
}

/*
 * Logs the radio result for each sent SMS part. The system fires the PendingIntent built in
 * SmsSender and sets resultCode, while the phone number and SIM slot come from the intent extras.
 * The result is only logged and never sent back to the server.
 */
package com.drabelia.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log

class SmsSentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to "Unknown" and slot 1, so the log line is still written.
        val phoneNumber = intent.getStringExtra("phone_number") ?: "Unknown"
        val simSlot = intent.getIntExtra("sim_slot", 1)

        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d("RZK_SMS", "SMS SENT: $phoneNumber | SIM $simSlot")
            }

            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                Log.e("RZK_SMS", "SMS FAILED: Generic failure | $phoneNumber | SIM $simSlot")
            }

            SmsManager.RESULT_ERROR_NO_SERVICE -> {
                Log.e("RZK_SMS", "SMS FAILED: No service | $phoneNumber | SIM $simSlot")
            }

            SmsManager.RESULT_ERROR_NULL_PDU -> {
                Log.e("RZK_SMS", "SMS FAILED: Null PDU | $phoneNumber | SIM $simSlot")
            }

            SmsManager.RESULT_ERROR_RADIO_OFF -> {
                Log.e("RZK_SMS", "SMS FAILED: Radio off | $phoneNumber | SIM $simSlot")
            }

            else -> {
                // Any code not listed above, including other SmsManager errors, ends up here.
                Log.e("RZK_SMS", "SMS FAILED: Unknown error | $phoneNumber | SIM $simSlot")
            }
        }
    }
}

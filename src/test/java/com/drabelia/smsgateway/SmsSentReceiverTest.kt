/*
 * Checks that SmsSentReceiver logs each part's send result under the RZK_SMS tag. It takes the
 * number and SIM slot from the broadcast's extras and the outcome from the broadcast's result
 * code.
 */
package com.drabelia.smsgateway

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmsSentReceiverTest {

    @Test
    fun logsEachPartsResultByItsCode() {
        val context = RuntimeEnvironment.getApplication()
        val sent = Intent(context, SmsSentReceiver::class.java)
            .putExtra("phone_number", "+919876543210")
            .putExtra("sim_slot", 2)

        for (code in listOf(Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE)) {
            // The ordered broadcast's initial result code is what the receiver reads as the
            // outcome. RESULT_ERROR_NO_SERVICE must log as No service.
            context.sendOrderedBroadcast(sent, null, null, null, code, null, null)
            // Idling delivers each broadcast before the next one is sent, so the log order matches
            // the loop order.
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(
            listOf(
                "SMS SENT: +919876543210 | SIM 2",
                "SMS FAILED: No service | +919876543210 | SIM 2"
            ),
            ShadowLog.getLogsForTag("RZK_SMS").map { it.msg }
        )
    }
}

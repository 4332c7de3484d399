/*
 * Calls SmsSender.sendSms and turns its Callback into one string: "sent" from onSuccess, or the
 * failure message from onFailed. The tests then check which subscription a one-based SIM slot
 * picks, how long text is split into parts, and the order in which the permission and SIM checks
 * fail.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.telephony.SmsManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Sends and waits for the callback: "sent", or the failure's message. */
    private fun send(simSlot: Int, message: String = "Hello"): String {
        val done = CountDownLatch(1)
        // Stays empty if no callback comes within the 10 s wait, and the comparison then fails.
        var outcome = ""
        SmsSender.sendSms(context, "+919876543210", message, simSlot, object : SmsSender.Callback {
            override fun onSuccess() {
                outcome = "sent"
                done.countDown()
            }

            override fun onFailed(message: String) {
                outcome = message
                done.countDown()
            }
        })
        done.await(10, TimeUnit.SECONDS)
        return outcome
    }

    @Test
    fun sendsEachPartOnTheSubscriptionOfTheAskedSlot() {
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // Slot indexes 0 and 1 get subscription ids 10 and 11.
        insertSims(0 to "Jio", 1 to "Vi")
        // 32 characters × 6 = 192, more than the 160 that one GSM-7 SMS holds, so the text must be
        // split. The test expects two parts.
        val text = "Your one time password is 4321. ".repeat(6)

        // simSlot 2 is the second SIM, so the send must use subscription 11 and leave 10
        // untouched.
        assertEquals("sent", send(simSlot = 2, message = text))

        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(10)).lastSentMultipartTextMessageParams)
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).lastSentMultipartTextMessageParams
        assertEquals("+919876543210", sent.destinationAddress)
        assertEquals(2, sent.parts.size)
        assertEquals(text, sent.parts.joinToString(""))
        // There is one sent PendingIntent per part, so each part's result can be reported.
        assertEquals(2, sent.sentIntents.size)
    }

    @Test
    fun everyFailureReachesOnFailed() {
        // With no permissions and no SIMs, SEND_SMS is checked first. The steps below then add one
        // condition at a time to reach each later check.
        assertEquals("SEND_SMS permission not granted", send(1))

        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals("READ_PHONE_STATE permission not granted", send(1))

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("No active SIM found", send(1))

        insertSims(1 to "Vi")
        // There is an active SIM, but only in the second slot, so asking for SIM 1 gets its own
        // message.
        assertEquals("SIM 1 is not available", send(1))
    }
}

/*
 * Runs SmsGatewayService against a local GatewayServer and checks what it reports for a queued job
 * and what it hands to SmsManager. Before each test the device is paired, because the server hands
 * out jobs only to paired devices. The setup then grants the SMS and phone-state permissions and
 * puts a SIM in slot index 0. runQueuedJob queues one job, starts the service and polls until the
 * service's status report lands on the Job object.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.telephony.SmsManager
import com.drabelia.smsgateway.stubs.GatewayServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own server. It is started
     * in pairThisDevice and stopped in stop.
     */
    private val gateway = GatewayServer()
    private var service: ServiceController<SmsGatewayService>? = null
    private val deviceId = DeviceInfo.getDeviceId()

    @Before
    fun pairThisDevice() {
        gateway.start()
        val paired = CountDownLatch(1)
        // PairingManager.pair answers through a callback, and the latch holds the setup until that
        // callback runs, or for at most 10 s.
        PairingManager.pair(gateway.issuePairingCode()) { success, _ ->
            assertTrue(success)
            paired.countDown()
        }
        paired.await(10, TimeUnit.SECONDS)

        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // Slot index 0 gets subscription id 10, which is why the assertions read the SmsManager
        // for id 10.
        insertSims(0 to "Jio")
    }

    @After
    fun stop() {
        service?.destroy()
        gateway.stop()
    }

    /** Queues a job for this device, starts the service and waits for the reported status. */
    private fun runQueuedJob(phoneNumber: String): GatewayServer.Job {
        // simSlot 1 here means the first SIM, which is slot index 0 in insertSims.
        val job = gateway.queueJob(deviceId, phoneNumber, "Your OTP is 4321", 1)
        service = Robolectric.buildService(SmsGatewayService::class.java).create().startCommand(0, 1)
        // The service must go foreground with a notification as soon as it starts.
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        // status is volatile and is set on the server's thread when the service reports back.
        waitFor { job.status != null }
        return job
    }

    @Test
    fun sendsAQueuedJobAndReportsItSent() {
        assertEquals("sent", runQueuedJob("+919876543210").status)

        // Even a short text is expected to go through the multipart send, as a single part.
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(10)).lastSentMultipartTextMessageParams
        assertEquals("+919876543210", sms.destinationAddress)
        assertEquals(listOf("Your OTP is 4321"), sms.parts)
    }

    @Test
    fun aJobWithoutPhoneNumberIsReportedFailedWithoutSending() {
        val job = runQueuedJob("")

        assertEquals("failed", job.status)
        assertEquals("Phone number missing", job.errorMessage)
        // Null means nothing at all was sent on that subscription.
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(10)).lastSentMultipartTextMessageParams)
    }
}

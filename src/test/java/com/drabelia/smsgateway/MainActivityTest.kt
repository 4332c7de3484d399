/*
 * Robolectric tests that drive MainActivity through permission prompts, button clicks and activity
 * results, and check its views, dialogs and started components. Tests that need the backend start
 * a GatewayServer and keep it in server, so that stopServer shuts it down after each test and
 * frees port 443 for the next one. SIMs come from insertSims and permissions from grant, and both
 * are set before the activity is built, because the rows checked right after setup already show
 * them. Server calls finish after performClick has returned, so the checks on their outcome first
 * poll with waitFor, which also runs the main looper.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.drabelia.smsgateway.stubs.GatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Null in tests that start no server. The ?. in stopServer skips those tests.
     */
    private var server: GatewayServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Grants go to the application's shadow, so they also cover every activity built later in the
     * same test.
     */
    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(*permissions)

    private fun openWithPermissions(): MainActivity {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun latestDialogTitle() =
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun opensWithDeviceIdAndAsksPhoneStateThenSmsBeforeStartingTheService() {
        // Built with no grants, so the activity must ask for its permissions itself.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        assertEquals("Device ID: ${DeviceInfo.getDeviceId()}", activity.text(R.id.tvDeviceId))

        // lastRequestedPermission is only the most recent request. The test expects
        // READ_PHONE_STATE to be asked alone first, and SEND_SMS only after that request is
        // answered.
        val phone = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), phone.requestedPermissions.toList())
        // Granted in the shadow as well as in the result array, so both sources agree on the
        // permission.
        grant(Manifest.permission.READ_PHONE_STATE)
        activity.onRequestPermissionsResult(
            phone.requestCode, phone.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )

        val sms = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), sms.requestedPermissions.toList())
        // No service may start while SEND_SMS is still pending.
        assertNull(shadow.nextStartedService)
        grant(Manifest.permission.SEND_SMS)
        activity.onRequestPermissionsResult(
            sms.requestCode, sms.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )

        assertEquals(
            SmsGatewayService::class.java.name,
            shadow.nextStartedService.component!!.className
        )
        // This test inserted no SIMs, so slot 1 must read No SIM.
        assertEquals("● SIM 1: No SIM", activity.text(R.id.tvSim1))
    }

    @Test
    fun deniedPermissionsShowTheirMessages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)

        val phone = shadow.lastRequestedPermission
        // An empty results array, which Android delivers when the request is cancelled, must count
        // as a denial.
        activity.onRequestPermissionsResult(phone.requestCode, phone.requestedPermissions, intArrayOf())
        assertEquals("SIM 1: Phone Permission Required", activity.text(R.id.tvSim1))
        // latestDialogTitle reads only the most recent AlertDialog, so each check sees the dialog
        // that the step just before it opened.
        assertEquals("Permission Required", latestDialogTitle())

        grant(Manifest.permission.READ_PHONE_STATE)
        activity.onRequestPermissionsResult(
            phone.requestCode, phone.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        val sms = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), sms.requestedPermissions.toList())
        activity.onRequestPermissionsResult(sms.requestCode, sms.requestedPermissions, denied)

        assertEquals("● SMS Permission Required", activity.text(R.id.tvStatus))
        assertEquals("SMS Permission Required", latestDialogTitle())
        assertNull(shadow.nextStartedService)
    }

    @Test
    fun simRowsShowEachSlotAsSimInfoReportsIt() {
        // Slot index 0 is SIM 1 on screen. A SIM there that has a carrier name shows as Online
        // with that operator.
        insertSims(0 to "Jio")
        var activity = openWithPermissions()
        assertEquals("● SIM 1: Online\nOperator: Jio", activity.text(R.id.tvSim1))
        assertEquals("● SIM 2: No SIM", activity.text(R.id.tvSim2))

        // insertSims replaces the whole list, so only slot index 1 is left, and its blank carrier
        // name is expected to read as Unknown.
        insertSims(1 to "")
        activity = openWithPermissions()
        assertEquals("● SIM 1: No SIM", activity.text(R.id.tvSim1))
        assertEquals("● SIM 2: Online\nOperator: Unknown", activity.text(R.id.tvSim2))
        // getSimStatus is expected to return one entry for each of the two slots, the empty slot
        // included.
        assertEquals(
            listOf(SimInfo.SimStatus(1, "No SIM", false), SimInfo.SimStatus(2, "Unknown", true)),
            SimInfo.getSimStatus(activity)
        )
    }

    @Test
    fun connectButtonTestsTheServer() {
        val activity = openWithPermissions()
        val connect = activity.findViewById<Button>(R.id.btnConnect)

        // No server is running yet, so the first click must end in Connection Failed.
        connect.performClick()
        waitFor { activity.text(R.id.tvServerStatus) != "Server: Connecting..." }
        assertEquals("Server: Connection Failed", activity.text(R.id.tvServerStatus))

        server = GatewayServer().start()
        // Inserted after the activity opened. The SIM 1 check below expects a successful Connect
        // to refresh the SIM rows.
        insertSims(0 to "Airtel")
        connect.performClick()
        waitFor { activity.text(R.id.tvServerStatus) != "Server: Connecting..." }
        assertEquals("Server: Connected", activity.text(R.id.tvServerStatus))
        assertEquals("● Device Ready", activity.text(R.id.tvStatus))
        assertEquals("Test Server", connect.text.toString())
        assertEquals("● SIM 1: Online\nOperator: Airtel", activity.text(R.id.tvSim1))
    }

    @Test
    fun typedPairingCodePairsThroughTheServer() {
        val gateway = GatewayServer().start().also { server = it }
        val activity = openWithPermissions()

        activity.findViewById<Button>(R.id.btnManualPair).performClick()
        // Runs pending main-thread work so that the pairing dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val input = shadowOf(dialog).view as EditText
        // OK with an empty field must set an error on the input and leave the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Pairing code required", input.error.toString())
        assertTrue(dialog.isShowing)

        // A code in the PAIR_ form that the server never issued, so pair() answers 403 with
        // Invalid or expired pairing code.
        input.setText("PAIR_UNKNOWN")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        waitFor { activity.text(R.id.tvStatus) != "● Pairing..." }
        assertEquals("● Device Offline", activity.text(R.id.tvStatus))
        assertEquals("Pairing Failed", latestDialogTitle())
        assertTrue(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
                .contains("Invalid or expired pairing code")
        )

        activity.findViewById<Button>(R.id.btnManualPair).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(second).view as EditText).setText(" ${gateway.issuePairingCode()} ")
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.text(R.id.tvStatus) != "● Pairing..." }
        assertEquals("● Device Online", activity.text(R.id.tvStatus))
        assertEquals("Connected", latestDialogTitle())
        // A code is removed once it is used, so every pairing needs its own issuePairingCode call.
        assertTrue(gateway.isPaired(DeviceInfo.getDeviceId()))
    }

    @Test
    fun scannedPairingCodePairsThroughTheServer() {
        val gateway = GatewayServer().start().also { server = it }
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        // This first activity gets a scan result and is destroyed while the pairing is still
        // running. The test expects no dialog to appear afterwards.
        val closing = Robolectric.buildActivity(MainActivity::class.java).setup()
        val left = closing.get()
        left.findViewById<Button>(R.id.btnScanQr).performClick()
        shadowOf(left).receiveResult(
            shadowOf(left).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("pairing_token", gateway.issuePairingCode())
        )
        closing.pause().stop().destroy()
        waitFor { left.text(R.id.tvStatus) != "● Pairing..." }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A fresh activity gets a fresh code, because the first code was used up.
        val activity = openWithPermissions()

        activity.findViewById<Button>(R.id.btnScanQr).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Scan QR must open QrScannerActivity for a result. Its pairing_token extra carries the
        // code back.
        assertEquals(QrScannerActivity::class.java.name, scan.intent.component!!.className)

        val code = gateway.issuePairingCode()
        shadowOf(activity).receiveResult(
            scan.intent, Activity.RESULT_OK, Intent().putExtra("pairing_token", code)
        )
        // Waits for the final text itself, not merely for Pairing... to end.
        waitFor { activity.text(R.id.tvStatus) == "● Device Online" }
        assertTrue(gateway.isPaired(DeviceInfo.getDeviceId()))
    }
}

/*
 * Builds MainActivity with the permissions and one SIM in place, and prints the text of eight
 * views twice. The first print is right after setup. The second comes after Connect is clicked and
 * the server status has left Connecting.... The server is stopped in finally, so a failed wait
 * still frees port 443.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.widget.Button
import android.widget.TextView
import com.drabelia.smsgateway.stubs.GatewayServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test: Robolectric launches MainActivity with its permissions granted and
 * a SIM in slot 1, against the server's stand-in, and prints what the screen shows before and after
 * the Connect button is pressed. Its name keeps it out of `mvn test`; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = GatewayServer().start()
        try {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
            insertSims(0 to "Jio")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The order matters: show prints the views in this order, and screen[0] and screen[5]
            // are picked by index.
            val screen = listOf(
                R.id.tvServerStatus, R.id.tvDeviceId, R.id.tvStatus, R.id.tvSim1, R.id.tvSim2,
                R.id.btnConnect, R.id.btnScanQr, R.id.btnManualPair
            ).map { activity.findViewById<TextView>(it) }
            val show = { title: String ->
                println("\n=== $title ===")
                screen.forEach { println(if (it is Button) "[ ${it.text} ]" else it.text) }
            }

            show("SMS Gateway opened")
            // Index 5 is btnConnect.
            screen[5].performClick()
            // Index 0 is tvServerStatus. waitFor fails the run if it still reads Connecting...
            // after about 10 s.
            waitFor { screen[0].text != "Server: Connecting..." }
            show("after Connect")
        } finally {
            server.stop()
        }
    }
}

/*
 * Drives the gateway's main screen, which asks for the phone-state and then the SMS permission,
 * and once both are granted shows SIM status and starts SmsGatewayService. Pairing can begin from
 * a typed code or from a token returned by QrScannerActivity; both paths end in startPairing,
 * which hands the token to PairingManager and shows the outcome. A separate button sends a request
 * to the server on a background thread and posts the outcome back to the main thread. All view
 * updates happen on the main thread.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate after setContentView; reading any of these before that throws because they
     * are lateinit.
     */
    private lateinit var tvServerStatus: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvSim1: TextView
    private lateinit var tvSim2: TextView
    private lateinit var btnConnect: Button
    private lateinit var btnScanQr: Button
    private lateinit var btnManualPair: Button

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell apart the QR
     * result and the two permission answers.
     */
    companion object {
        private const val QR_SCAN_REQUEST = 2001
        private const val PHONE_PERMISSION_REQUEST = 3001
        private const val SMS_PERMISSION_REQUEST = 3002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvServerStatus = findViewById(R.id.tvServerStatus)
        tvDeviceId = findViewById(R.id.tvDeviceId)
        tvStatus = findViewById(R.id.tvStatus)
        tvSim1 = findViewById(R.id.tvSim1)
        tvSim2 = findViewById(R.id.tvSim2)
        btnConnect = findViewById(R.id.btnConnect)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnManualPair = findViewById(R.id.btnManualPair)

        // Read once per creation of the activity; the label is not refreshed afterwards.
        val deviceId = DeviceInfo.getDeviceId()
        tvDeviceId.text = "Device ID: $deviceId"

        btnConnect.setOnClickListener {
            testServerConnection()
        }

        btnManualPair.setOnClickListener {
            showPairingCodeDialog()
        }

        btnScanQr.setOnClickListener {
            openQrScanner()
        }

        // Runs on every onCreate, including re-creation, so the permission chain and the service
        // start can be repeated.
        checkRequiredPermissions()
    }

    private fun checkRequiredPermissions() {
        val hasPhone = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        // When the permission is missing, the chain stops here and resumes from
        // onRequestPermissionsResult with PHONE_PERMISSION_REQUEST.
        if (!hasPhone) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                PHONE_PERMISSION_REQUEST
            )
            return
        }

        checkSmsPermission()
    }

    /**
     * Second step of the chain, reached only once the phone-state permission is held.
     */
    private fun checkSmsPermission() {
        val hasSms = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasSms) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.SEND_SMS),
                SMS_PERMISSION_REQUEST
            )
            return
        }

        permissionsReady()
    }

    /**
     * Reached only when both permissions are granted, from either a direct check or a permission
     * answer.
     */
    private fun permissionsReady() {
        loadSimStatus()
        startSmsGatewayService()
    }

    private fun startSmsGatewayService() {
        // startService can throw, for example when the platform disallows starting a service from
        // the background; the failure is only logged and the screen shows nothing of it.
        try {
            val intent = Intent(this, SmsGatewayService::class.java)
            startService(intent)
            Log.d("RZK_SMS", "SMS Gateway Service Started")
        } catch (e: Exception) {
            Log.e("RZK_SMS", "Unable to start SMS Gateway Service", e)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PHONE_PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            val granted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (granted) {
                checkSmsPermission()
            } else {
                tvSim1.text = "SIM 1: Phone Permission Required"
                tvSim2.text = "SIM 2: Phone Permission Required"

                showMessage(
                    "Permission Required",
                    "SIM information ke liye Phone permission Allow karna zaroori hai."
                )
            }

            return
        }

        if (requestCode == SMS_PERMISSION_REQUEST) {
            val granted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (granted) {
                permissionsReady()
            } else {
                tvStatus.text = "● SMS Permission Required"
                tvStatus.setTextColor(Color.rgb(244, 67, 54))

                showMessage(
                    "SMS Permission Required",
                    "RZK SMS Gateway ko SMS bhejne ke liye SMS permission Allow karna zaroori hai."
                )
            }
        }
    }

    private fun loadSimStatus() {
        try {
            val sims = SimInfo.getSimStatus(this)

            // Matching is by the slot field, so entries with other slot numbers are ignored and
            // with duplicate slots the first one wins.
            val sim1 = sims.firstOrNull { it.slot == 1 }
            val sim2 = sims.firstOrNull { it.slot == 2 }

            if (sim1 != null) {
                if (sim1.ready) {
                    tvSim1.text = "● SIM 1: Online\nOperator: ${sim1.operator}"
                    tvSim1.setTextColor(Color.rgb(46, 125, 50))
                } else {
                    // For a SIM that is not ready, the operator field is shown in place of an
                    // online status.
                    tvSim1.text = "● SIM 1: ${sim1.operator}"
                    tvSim1.setTextColor(Color.rgb(244, 67, 54))
                }
            } else {
                tvSim1.text = "● SIM 1: No SIM"
                tvSim1.setTextColor(Color.rgb(244, 67, 54))
            }

            if (sim2 != null) {
                if (sim2.ready) {
                    tvSim2.text = "● SIM 2: Online\nOperator: ${sim2.operator}"
                    tvSim2.setTextColor(Color.rgb(46, 125, 50))
                } else {
                    tvSim2.text = "● SIM 2: ${sim2.operator}"
                    tvSim2.setTextColor(Color.rgb(244, 67, 54))
                }
            } else {
                tvSim2.text = "● SIM 2: No SIM"
                tvSim2.setTextColor(Color.rgb(244, 67, 54))
            }

        } catch (e: Exception) {
            // Colors are left as they were; only the text reports the failure.
            tvSim1.text = "SIM 1: Unable to read"
            tvSim2.text = "SIM 2: Unable to read"
        }
    }

    private fun openQrScanner() {
        val intent = Intent(this, QrScannerActivity::class.java)
        // The result comes back through onActivityResult under QR_SCAN_REQUEST.
        startActivityForResult(intent, QR_SCAN_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed scan is ignored silently; only RESULT_OK with a non-blank
        // pairing_token starts pairing.
        if (requestCode == QR_SCAN_REQUEST && resultCode == Activity.RESULT_OK) {
            val token = data?.getStringExtra("pairing_token")

            if (!token.isNullOrBlank()) {
                startPairing(token.trim())
            } else {
                showMessage("QR Error", "Pairing token QR se nahi mila.")
            }
        }
    }

    private fun showPairingCodeDialog() {
        val input = EditText(this)
        input.hint = "Enter Pairing Code"
        input.setSingleLine(true)
        input.setPadding(30, 20, 30, 20)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Connect Device")
            .setMessage("User Panel se mila pairing code yahan enter karein.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Connect", null)
            .create()

        // Replace the positive button's handler so an empty code keeps the dialog open
        dialog.setOnShowListener {
            val connectButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            connectButton.setOnClickListener {
                val token = input.text.toString().trim()

                // A code made only of spaces becomes empty after trim and is rejected, with the
                // dialog left open.
                if (token.isEmpty()) {
                    input.error = "Pairing code required"
                    return@setOnClickListener
                }

                // The dialog is dismissed before pairing starts, so a failed pairing needs the
                // dialog to be opened again.
                dialog.dismiss()
                startPairing(token)
            }
        }

        dialog.show()
    }

    private fun startPairing(token: String) {
        tvStatus.text = "● Pairing..."
        tvStatus.setTextColor(Color.rgb(255, 152, 0))
        // Both pairing buttons stay disabled until the callback runs, so a second pairing cannot
        // start while one is in flight.
        btnManualPair.isEnabled = false
        btnScanQr.isEnabled = false

        PairingManager.pair(token) { success, message ->
            runOnUiThread {
                btnManualPair.isEnabled = true
                btnScanQr.isEnabled = true

                if (success) {
                    tvStatus.text = "● Device Online"
                    tvStatus.setTextColor(Color.rgb(76, 175, 80))

                    showMessage(
                        "Connected",
                        "Device successfully connected to server."
                    )
                } else {
                    tvStatus.text = "● Device Offline"
                    tvStatus.setTextColor(Color.rgb(244, 67, 54))

                    // The message from PairingManager is shown as is.
                    showMessage("Pairing Failed", message)
                }
            }
        }
    }

    private fun testServerConnection() {
        tvServerStatus.text = "Server: Connecting..."

        // The request runs off the main thread; only view changes go through runOnUiThread.
        Thread {
            try {
                val url = "https://sms-gateway.example/"
                // The response is not inspected; any call that returns without throwing counts as
                // connected.
                ApiClient.get(url)

                runOnUiThread {
                    tvServerStatus.text = "Server: Connected"
                    tvStatus.text = "● Device Ready"
                    tvStatus.setTextColor(Color.rgb(76, 175, 80))
                    btnConnect.text = "Test Server"

                    // A successful test also refreshes the SIM labels, which needs the phone-state
                    // permission to read them.
                    loadSimStatus()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    tvServerStatus.text = "Server: Connection Failed"
                    tvStatus.text = "● Device Offline"
                    tvStatus.setTextColor(Color.rgb(244, 67, 54))
                }
            }
        }.start()
    }

    private fun showMessage(title: String, message: String) {
        // A pairing callback can arrive after the screen has closed, when no dialog can be shown.
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}

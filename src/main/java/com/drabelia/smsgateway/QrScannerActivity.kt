/*
 * Acts as a short-lived bridge between a caller and the ZXing scanner. It makes sure the app has
 * camera permission, launches a scan that accepts only QR codes, and finishes with either
 * RESULT_OK plus a pairing_token extra or RESULT_CANCELED. Control runs from onCreate to
 * checkCameraPermission, then either straight to startQrScanner or through the permission dialog,
 * whose answer arrives in onRequestPermissionsResult. The scan result comes back through
 * onActivityResult, which checks it with extractPairingToken.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator

class QrScannerActivity : AppCompatActivity() {

    companion object {
        /**
         * This request code links the answer in onRequestPermissionsResult back to this activity's
         * own permission request.
         */
        private const val CAMERA_PERMISSION_REQUEST = 3003
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkCameraPermission()
    }

    private fun checkCameraPermission() {
        if (checkSelfPermission(
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startQrScanner()
        } else {
            // The answer arrives asynchronously, and scanning resumes only from
            // onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // grantResults is empty when the permission interaction is interrupted, so that case
            // is handled as a denial.
            if (
                grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                startQrScanner()
            } else {
                Toast.makeText(
                    this,
                    "Camera permission required for QR scanning",
                    Toast.LENGTH_LONG
                ).show()

                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

   private fun startQrScanner() {
    val integrator = IntentIntegrator(this)

    // Limiting the formats to QR codes stops the scanner from accepting other barcode types.
    integrator.setDesiredBarcodeFormats(
        IntentIntegrator.QR_CODE
    )

    integrator.setPrompt(
        "RZK SMS Gateway ka QR Code scan karein"
    )

    integrator.setBeepEnabled(true)
    integrator.setOrientationLocked(true)

    // This launches the scanner activity, and its outcome is delivered to onActivityResult below.
    integrator.initiateScan()
}

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // parseActivityResult returns null for request codes that do not belong to the scanner. In
        // that case this activity neither sets a result nor finishes.
        val result = IntentIntegrator.parseActivityResult(
            requestCode,
            resultCode,
            data
        ) ?: return

        val scannedData = result.contents

        // Null or blank contents mean the user backed out of the scanner or nothing was read.
        if (scannedData.isNullOrBlank()) {
            Toast.makeText(
                this,
                "QR Scan Cancelled",
                Toast.LENGTH_SHORT
            ).show()

            setResult(RESULT_CANCELED)
            finish()

            return
        }

        // Trimming here matters because extractPairingToken returns a PAIR_ string unchanged.
        val token = extractPairingToken(scannedData.trim())

        if (token != null) {
            val resultIntent = Intent().apply {
                // The caller reads the token under the key pairing_token.
                putExtra("pairing_token", token)
            }

            setResult(RESULT_OK, resultIntent)
            finish()

        } else {
            Toast.makeText(
                this,
                "Invalid RZK SMS Gateway QR Code",
                Toast.LENGTH_LONG
            ).show()

            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun extractPairingToken(scannedData: String):
    String? {

        // Two forms are accepted. The first is raw text starting with PAIR_ in any case, which is
        // returned unchanged. The second is a URI whose token query parameter starts with PAIR_;
        // for example, ?token=PAIR_ab12 yields PAIR_ab12.
        if (scannedData.startsWith("PAIR_", ignoreCase = true)) {
            return scannedData
        }

        // getQueryParameter throws for URIs that are not hierarchical, and that case ends as null.
        // So does a missing token or one without the PAIR_ prefix, and the caller reports null as
        // an invalid QR code.
        return try {
            val uri = Uri.parse(scannedData)

            uri.getQueryParameter("token")
                ?.takeIf { it.startsWith("PAIR_", ignoreCase = true) }
                ?.trim()

        } catch (_: Exception) {
            null
        }
    }
}

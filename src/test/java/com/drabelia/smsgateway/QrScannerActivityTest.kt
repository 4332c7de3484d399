/*
 * Checks that QrScannerActivity asks for the camera and starts zxing's CaptureActivity for a
 * result. It must finish with RESULT_OK and a pairing_token extra for a raw code, or for a link
 * whose token parameter holds a PAIR_ code. Denying the camera, or scanning anything else, must
 * finish it with RESULT_CANCELED and a toast.
 */
package com.drabelia.smsgateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScannerActivityTest {

    /** Opens the scanner with the camera allowed and hands back what zxing read. */
    private fun scan(contents: String): Activity {
        // Granted before the build, so the activity can start the scanner without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        // Intents.Scan.RESULT is the extra that zxing returns the decoded text under.
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents)
        )
        // Every scan, accepted or refused, must finish the activity.
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun rawCodesAndLinksWithATokenComeBackAsThePairingToken() {
        // Spaces around a raw code must be trimmed.
        val raw = shadowOf(scan(" PAIR_abc123 "))
        assertEquals(Activity.RESULT_OK, raw.resultCode)
        assertEquals("PAIR_abc123", raw.resultIntent.getStringExtra("pairing_token"))

        // Only the token parameter is kept. Other parameters, such as x, are dropped.
        val link = shadowOf(scan("https://panel.example/pair?token=PAIR_xyz&x=1"))
        assertEquals(Activity.RESULT_OK, link.resultCode)
        assertEquals("PAIR_xyz", link.resultIntent.getStringExtra("pairing_token"))
    }

    @Test
    fun otherContentAndCameraDenialCancel() {
        // scan() further down grants the camera, so the denial case has to run first, while the
        // camera is still ungranted.
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("Camera permission required for QR scanning", ShadowToast.getTextOfLatestToast())

        // A token without the PAIR_ form is refused rather than passed on.
        val other = shadowOf(scan("https://panel.example/pair?token=abc"))
        assertEquals(Activity.RESULT_CANCELED, other.resultCode)
        // Only the Invalid prefix of the toast is checked, so the rest of its wording can change.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid"))
    }
}

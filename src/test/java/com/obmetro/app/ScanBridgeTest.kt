/*
 * Tests the QR scan path and the JavaScript bridge. The scan button starts the portrait ZXing
 * capture screen, and its text result is parsed into an email or an R-code, which the app writes
 * into the page by evaluating script. The bridge object the page reaches as AndroidInterface is
 * called directly. The page's replies are played through the last evaluateJavascript callback.
 */
package com.obmetro.app

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.View
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanBridgeTest {

    /**
     * Granting CAMERA first lets the scan button start the scanner without a permission request.
     */
    private fun startWithCamera() = startApp().also { shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA) }

    private fun MainActivity.scan(contents: String) {
        findViewById<View>(R.id.scanButton).performClick()
        // answer consumes the scanner start and replies with the text in ZXing's result extra.
        answer(RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    private val MainActivity.pageScript get() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun scannedEmailFillsThePage() {
        val activity = startWithCamera()
        activity.findViewById<View>(R.id.scanButton).performClick()
        // peek keeps the start queued for the answer below.
        val scanner = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(PortraitCaptureActivity::class.java.name, scanner.component!!.className)
        assertEquals("QR_CODE", scanner.getStringExtra(Intents.Scan.FORMATS))
        activity.answer(RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "user@example.com"))
        assertTrue(activity.pageScript.contains("emailField.value = \"user@example.com\";"))
        assertEquals("Email populated: user@example.com", ShadowToast.getTextOfLatestToast())

        // The same intent opens the capture screen, which must stay open and be declared portrait
        // in the manifest.
        val capture = Robolectric.buildActivity(PortraitCaptureActivity::class.java, scanner).setup().get()
        assertFalse(capture.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            capture.packageManager.getActivityInfo(capture.componentName, 0).screenOrientation)
    }

    @Test
    fun qrContentRules() {
        val activity = startWithCamera()
        // Each form must yield the same email: an email: prefix, an email key in JSON, or an email
        // query parameter.
        mapOf(
            "email: a@example.com" to "a@example.com",
            "{\"name\": \"B\", \"email\": \"b@example.com\"}" to "b@example.com",
            "https://example.com/join?email=c@example.com&team=2" to "c@example.com"
        ).forEach { (contents, email) ->
            activity.scan(contents)
            assertTrue(contents, activity.pageScript.contains("emailField.value = \"$email\";"))
        }
        // The last script's callback gets the string false, which the app must treat as the page
        // having no email field.
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("Email field not found on the page", ShadowToast.getTextOfLatestToast())

        activity.scan("R123|Ada Lovelace")
        // An R followed by digits before the | becomes a getUser request for that ID, built into
        // the page script.
        assertTrue(activity.pageScript.contains("/api/getUser?yID=123&callback="))
        activity.scan("R|x")
        // With no digits after the R, the code is invalid.
        assertEquals("Invalid QR code format", ShadowToast.getTextOfLatestToast())
        activity.scan("hello")
        assertEquals("No valid data found in QR code", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanAsksForTheCamera() {
        // Without the grant, the button asks for CAMERA, and a refusal ends in a toast.
        val activity = startApp()
        activity.findViewById<View>(R.id.scanButton).performClick()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermission(granted = false)
        assertEquals("Camera permission required for QR scanning", ShadowToast.getTextOfLatestToast())

        // Uses a second activity, because one activity's permission request can be answered only
        // once.
        val granting = startApp()
        granting.findViewById<View>(R.id.scanButton).performClick()
        granting.answerPermission(granted = true)
        assertEquals(PortraitCaptureActivity::class.java.name,
            shadowOf(granting).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun bridgeAnswersThePage() {
        val activity = startApp()
        // Calls the bridge object directly, as the page's JavaScript would.
        val bridge = shadowOf(activity.web).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface
        bridge.showToast("Hello from the page")
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast())

        bridge.triggerFileUpload()
        // triggerFileUpload clicks the page's file input by script, and reports through its
        // callback when none exists.
        assertTrue(activity.pageScript.contains("fileInput.click()"))
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("No file input found on page", ShadowToast.getTextOfLatestToast())

        assertTrue(bridge.hasFileSupport())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // cameraSupport reads FEATURE_CAMERA_ANY at each call, since toggling the feature flips
        // the answer.
        assertTrue(JSONObject(bridge.getFileUploadInfo()).getBoolean("cameraSupport"))
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        assertFalse(JSONObject(bridge.getFileUploadInfo()).getBoolean("cameraSupport"))

        // scanQRCode takes the same path as the button, asking for CAMERA first.
        bridge.scanQRCode()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}

/*
 * Drives the WebView file input from end to end. Each test fires the chrome client's file chooser
 * with an accept type, picks an entry of the app's four-item dialog, plays the outside app's
 * answer through Host's answer helper, and then reads what the app handed back through a Page
 * callback. Image inputs also pass through the uCrop crop screen: runCropScreen feeds its result
 * back to the app, and assertSquareJpeg checks the final file. Order matters within a test,
 * because each answer consumes the app's recorded start and choose always clicks the newest
 * dialog.
 */
package com.obmetro.app

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {

    /** The page's file input: what the app hands back to it. */
    class Page : ValueCallback<Array<Uri>> {
        /**
         * Set on any callback, so a page that was given null (answered, with files null) can be
         * told apart from one the app never answered.
         */
        var answered = false
        var files: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { answered = true; files = value }
    }

    /**
     * Calls the app's onShowFileChooser as the WebView would for an input whose accept attribute
     * lists the given types. Mode, capture and the intent are fixed, so only the accept types can
     * steer the app.
     */
    private fun MainActivity.chooseFile(vararg accept: String): Page {
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        return Page().also { shadowOf(web).webChromeClient.onShowFileChooser(web, it, params) }
    }

    /**
     * Clicks item number option in the latest dialog's list. The tests rely on 0 being document, 1
     * gallery, 2 camera and 3 cancel.
     */
    private fun choose(option: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, option.toLong())

    private fun MainActivity.image(width: Int, height: Int): Uri {
        // Every call uses the same file name in cacheDir, so each call overwrites the previous
        // image. A blank PNG is enough, because only its size matters.
        val file = File(cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Runs the crop screen on the intent the app started, and hands its answer back to the app. */
    private fun MainActivity.runCropScreen() {
        val cropIntent = shadowOf(this).nextStartedActivityForResult.intent
        // setup() runs onCreate, where the crop screen crops and finishes at once, so resultCode
        // and resultIntent are already set when they are read.
        val crop = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, cropIntent).setup().get())
        shadowOf(this).receiveResult(cropIntent, crop.resultCode, crop.resultIntent)
    }

    private fun MainActivity.assertSquareJpeg(uri: Uri, side: Int) {
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the page must get a JPEG even when the
        // picked source was a PNG.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(side, image.width)
        assertEquals(side, image.height)
    }

    @Test
    fun documentReachesThePage() {
        val activity = startApp()
        val page = activity.chooseFile("application/pdf")
        // A non-image accept type must not trigger the camera permission request before the dialog
        // appears.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Select File", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(4, dialog.listView.adapter.count)
        choose(0)
        val document = Uri.parse("content://com.example.documents/report.pdf")
        // answer returns the intent the app started, which must be a chooser; the document URI in
        // its reply becomes the page's single file.
        assertEquals(Intent.ACTION_CHOOSER, activity.answer(RESULT_OK, Intent().setData(document)).action)
        assertArrayEquals(arrayOf(document), page.files)
        assertEquals("Document selected successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelBackAndCancelledPickGiveThePageNull() {
        val activity = startApp()
        val cancelled = activity.chooseFile("application/pdf")
        // Option 3 is the dialog's cancel entry. Each of the three cases must still answer its
        // Page, with null.
        choose(3)
        val back = activity.chooseFile("application/pdf")
        // cancel() acts like the back key or a touch outside the dialog.
        ShadowDialog.getLatestDialog().cancel()
        val notPicked = activity.chooseFile("application/pdf")
        choose(0)
        // An answer of RESULT_CANCELED with no data is a pick that never happened.
        activity.answer(RESULT_CANCELED, null)
        for (page in listOf(cancelled, back, notPicked)) {
            assertTrue(page.answered)
            assertNull(page.files)
        }
    }

    @Test
    fun imageInputAsksForTheCameraFirst() {
        val activity = startApp()
        activity.chooseFile("image/*")
        // With an image accept type and no CAMERA grant, the app asks for the permission before
        // anything else.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Robolectric resets ShadowDialog between tests, so null here means no dialog has been
        // shown yet.
        assertNull(ShadowDialog.getLatestDialog())
        activity.answerPermission(granted = true)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun galleryPhotoIsCroppedForThePage() {
        val activity = startApp()
        // Granting CAMERA up front skips the permission request, so chooseFile shows the dialog at
        // once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val page = activity.chooseFile("image/*")
        choose(1)
        // The picked 300x200 image comes back as the picker's data, and the intent the app sent
        // must be the system photo picker.
        val picker = activity.answer(RESULT_OK, Intent().setData(activity.image(300, 200)))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        activity.runCropScreen()
        // With a 1:1 ratio, the crop screen cuts the centred square of a 300x200 image: 300 >
        // 200*1, so the width becomes 200. Since 200 is under the size limit, the square is kept
        // unscaled.
        activity.assertSquareJpeg(page.files!!.single(), 200)
    }

    @Test
    fun cropErrorAndNoPickGiveThePageNull() {
        val activity = startApp()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val vanished = activity.chooseFile("image/*")
        choose(1)
        val picked = activity.image(300, 200)
        activity.answer(RESULT_OK, Intent().setData(picked))
        // Deleting the picked file after the pick makes the crop screen's read of the source fail,
        // so it finishes with UCrop.RESULT_ERROR.
        File(picked.path!!).delete()
        activity.runCropScreen()
        assertEquals("Crop failed", ShadowToast.getTextOfLatestToast())
        assertTrue(vanished.answered)
        assertNull(vanished.files)

        val notPicked = activity.chooseFile("image/*")
        choose(1)
        activity.answer(RESULT_CANCELED, null)
        assertTrue(notPicked.answered)
        assertNull(notPicked.files)
    }

    @Test
    fun cameraPhotoIsCroppedForThePage() {
        val activity = startApp()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // Registers a handler for the capture intent. Without it the app finds no camera app, as
        // the last test shows.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val page = activity.chooseFile("image/*")
        choose(2)
        // peek leaves the start queued, so the answer below still consumes this same intent.
        val asked = shadowOf(activity).peekNextStartedActivityForResult().intent
        @Suppress("DEPRECATION")
        val photo = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.obmetro.app.fileprovider", photo.authority)
        // The app must create the empty target file in external Pictures before starting the
        // camera, and share it through its FileProvider.
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!).exists())
        // Writes a 1600x1200 JPEG through the content URI, as a camera app fills the EXTRA_OUTPUT
        // it was given.
        activity.contentResolver.openOutputStream(photo)!!.use {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // A capture answers with no data, so the app must take the photo from the file it named.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.answer(RESULT_OK, null).action)
        activity.runCropScreen()
        // With a 1:1 ratio and a 1024 limit, 1600x1200 gives a centred 1200x1200 square. Scaled by
        // min(1, 1024/1200), it comes out at 1024 on each side.
        activity.assertSquareJpeg(page.files!!.single(), 1024)
    }

    @Test
    fun cameraWithoutAppOrPermissionGivesThePageNull() {
        val activity = startApp()
        val refused = activity.chooseFile("application/pdf")
        // A PDF input skips the upfront request, so here it is choosing the camera that asks for
        // CAMERA.
        choose(2)
        activity.answerPermission(granted = false)
        assertEquals("Camera permission required for photo capture", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // CAMERA is now granted, but nothing resolves ACTION_IMAGE_CAPTURE, so the camera option
        // ends in a toast.
        val noCameraApp = activity.chooseFile("application/pdf")
        choose(2)
        assertEquals("No camera app available", ShadowToast.getTextOfLatestToast())
        for (page in listOf(refused, noCameraApp)) {
            assertTrue(page.answered)
            assertNull(page.files)
        }
    }
}

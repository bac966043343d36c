/*
 * Covers windows the page opens and files it downloads. onCreateWindow must add a popup WebView to
 * the container and hand it back through the message's WebViewTransport. Closing the popup, or
 * destroying the activity, must remove it and destroy it. The download listener must turn a web
 * download into a DownloadManager request that carries the page's cookie and user agent.
 */
package com.obmetro.app

import android.app.DownloadManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PopupDownloadTest {

    @Test
    fun popupFillsTheContainerAndIsRemoved() {
        // Built through the controller rather than startApp, so the test can destroy the activity
        // later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val container = activity.findViewById<FrameLayout>(R.id.web_container)
        val chrome = shadowOf(activity.web).webChromeClient
        val transport = activity.web.WebViewTransport()
        // The message's obj is the transport. The app must put the new WebView on it and return
        // true.
        assertTrue(chrome.onCreateWindow(activity.web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = container.getChildAt(1) as WebView
        assertSame(popup, transport.webView)
        assertFalse(popup.settings.allowFileAccessFromFileURLs || popup.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, popup.settings.mixedContentMode)
        // A popup may not open popups of its own.
        assertFalse(shadowOf(popup).webChromeClient.onCreateWindow(popup, false, true, null))

        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(1, container.childCount)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        // A second popup, left open, must be removed and destroyed together with the activity.
        chrome.onCreateWindow(activity.web, false, true, null)
        val second = container.getChildAt(1) as WebView
        controller.destroy()
        assertEquals(1, container.childCount)
        assertTrue(shadowOf(second).wasDestroyCalled())
    }

    @Test
    fun downloadIsEnqueuedWithCookieAndAgent() {
        val activity = startApp()
        val listener = shadowOf(activity.web).downloadListener
        val url = "https://example.com/files/statement"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The file name comes from the Content-Disposition header. It becomes both the title and
        // the last path segment in the public Download folder.
        listener.onDownloadStart(url, "TestAgent", "attachment; filename=\"statement.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("cookie", "session=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent")))
        assertEquals("statement.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/statement.pdf"))
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only http and https URIs, so a data: URL queues nothing and ends
        // in a failure toast.
        listener.onDownloadStart("data:application/pdf;base64,AAAA", "TestAgent", "", "application/pdf", 4)
        assertEquals(1, downloads.requestCount)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }
}

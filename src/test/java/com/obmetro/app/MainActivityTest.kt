/*
 * Checks MainActivity's WebView host without a network. It covers the start-up setup and bundled
 * page, back-key handling across popups and history, and how shouldOverrideUrlLoading routes each
 * kind of link. It also covers the client hooks for page load, load errors, SSL errors and
 * JavaScript alerts. Each test starts the app through startApp and calls the clients the shadow
 * recorded, as the WebView itself would.
 */
package com.obmetro.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageWithTheBridge() {
        val activity = startApp()
        val web = shadowOf(activity.web)
        // The main WebView lives inside web_container, the same parent that popups are added to.
        assertEquals(activity.web.parent, activity.findViewById<FrameLayout>(R.id.web_container))
        assertNotNull(activity.findViewById<FloatingActionButton>(R.id.scanButton))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.web.settings.javaScriptEnabled)
        // Neither file-URL access setting may be on.
        assertFalse(activity.web.settings.allowFileAccessFromFileURLs || activity.web.settings.allowUniversalAccessFromFileURLs)
        assertNotNull(web.getJavascriptInterface("AndroidInterface"))
        // The start-up script, recognised by var host, must have been evaluated.
        assertTrue(web.lastEvaluatedJavascript.contains("var host"))
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        val page = activity.assets.open("index.html").bufferedReader().readText()
        // The bundled page must carry the email and file inputs that the scan and upload paths
        // fill.
        assertTrue(page.contains("type=\"email\"") && page.contains("type=\"file\""))
    }

    @Test
    fun backGoesBackInTheTopWindowThenFinishes() {
        val activity = startApp()
        val chrome = shadowOf(activity.web).webChromeClient
        // A popup with no result message still joins the container as a second child.
        chrome.onCreateWindow(activity.web, false, true, null)
        val container = activity.findViewById<FrameLayout>(R.id.web_container)
        assertEquals(2, container.childCount)
        // Back closes the popup before it touches the main page's history.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, container.childCount)

        // Two entries let the WebView go back once. The shadow then stands on the first entry, so
        // the next back press has nowhere to go and finishes the activity.
        shadowOf(activity.web).pushEntryToHistory("file:///android_asset/index.html")
        shadowOf(activity.web).pushEntryToHistory("https://example.com/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksAreRouted() {
        val activity = startApp()
        val client = shadowOf(activity.web).webViewClient
        val app = shadowOf(activity.application)
        // true means the app handled the URL and the WebView loads nothing.
        fun route(url: String) = client.shouldOverrideUrlLoading(activity.web, request(url))

        assertTrue(route("about:blank"))
        assertTrue(route("javascript:void(0)"))
        assertFalse(route("file:///android_asset/index.html#top"))
        assertFalse(route("https://example.com/page"))
        // A tel: link from a subframe is left to the WebView and starts nothing, unlike the same
        // link from the main frame below.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("tel:123", mainFrame = false)))
        assertNull(app.nextStartedActivity)

        // A directory URL inside the assets is caught and replaced by loading index.html.
        assertTrue(route("file:///android_asset/docs/"))
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).lastLoadedUrl)

        assertTrue(route("tel:0800123"))
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        assertTrue(route("mailto:a@example.com"))
        assertEquals(Intent.ACTION_SENDTO, app.nextStartedActivity.action)
        assertTrue(route("sms:0800123"))
        // sms: is rewritten to the smsto: scheme with the same number.
        assertEquals("smsto:0800123", app.nextStartedActivity.dataString)
        assertTrue(route("https://play.google.com/store/apps"))
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. The intent: URL's zxing scheme therefore fails, and the app
        // must fall back.
        app.checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app")).addCategory(Intent.CATEGORY_BROWSABLE), browser)
        // The fallback URL arrives percent-encoded and is opened decoded, through the browser
        // registered above.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"))
        assertEquals("https://example.com/app", app.nextStartedActivity.dataString)

        // The deprecated String overload must route URLs the same way as the request overload.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "javascript:;"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "tel:0800123"))
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(activity.web, "https://example.com/page"))
    }

    @Test
    fun pageHooksAndErrors() {
        val activity = startApp()
        val web = shadowOf(activity.web)
        web.webViewClient.onPageFinished(activity.web, "file:///android_asset/index.html")
        // Finishing a page injects a script that targets the page's file inputs.
        assertTrue(web.lastEvaluatedJavascript.contains("input[type=\"file\"]"))

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // A failed subresource, here an image, must stay silent; only a main-frame failure shows a
        // toast.
        web.webViewClient.onReceivedError(activity.web, request("https://example.com/x.png", mainFrame = false), error)
        assertNull(ShadowToast.getLatestToast())
        web.webViewClient.onReceivedError(activity.web, request("https://example.com/"), error)
        assertEquals("Load failed. Check connection.", ShadowToast.getTextOfLatestToast())

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The handler's cancel must be called, so the load never proceeds past an untrusted
        // certificate.
        web.webViewClient.onReceivedSslError(activity.web, handler,
            SslError(SslError.SSL_UNTRUSTED, SslCertificate("example.com", "CA", Date(), Date()), "https://example.com/"))
        assertTrue(cancelled)
        assertEquals("SSL error. Cannot proceed.", ShadowToast.getTextOfLatestToast())

        var confirmed = false
        // confirmed becomes true only if the app calls confirm on the result; a cancel would pass
        // false.
        val result = JsResult { confirmed = it.result }
        // Returning true means the app handled the alert itself, showing the message as a toast.
        assertTrue(web.webChromeClient.onJsAlert(activity.web, "file:///android_asset/index.html", "Saved", result))
        assertTrue(confirmed)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }
}

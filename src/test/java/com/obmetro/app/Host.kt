package com.obmetro.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Robolectric, the app's host, starts it. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.web: WebView get() = findViewById(R.id.webView)

fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The user's answer to the permission dialog the app asked for last. */
fun MainActivity.answerPermission(granted: Boolean) {
    val asked = shadowOf(this).lastRequestedPermission
    onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
}

/** The answer of the outside app (chooser, picker, camera, crop screen, scanner) the app started last; returns what it was asked. */
fun MainActivity.answer(resultCode: Int, data: Intent?): Intent {
    val sent = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(sent, resultCode, data)
    return sent
}

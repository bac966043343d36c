/*
 * Shared helpers that start MainActivity fresh and play the part of the WebView, the permission
 * dialog and outside apps. With them, tests call the app's callbacks directly, in the order the
 * system would.
 */
package com.obmetro.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity as Robolectric, the app's host, starts it. FileProvider keeps its roots in a static map, which
 * outlives the storage folders Robolectric makes anew for each test; a new app process starts with none.
 */
fun startApp(): MainActivity {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Looks the view up on each access, so it always gives the WebView in the activity's current
 * layout.
 */
val MainActivity.web: WebView get() = findViewById(R.id.webView)

/**
 * A GET request with a user gesture and no redirect; only the URL and whether it is for the main
 * frame vary.
 */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * The user's answer to the permission dialog the app asked for last; once per activity, as the framework's
 * own pending request is cleared only by the system's dispatch.
 */
fun MainActivity.answerPermission(granted: Boolean) {
    val asked = shadowOf(this).lastRequestedPermission
    onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
}

/** The answer of the outside app (chooser, picker, camera, crop screen, scanner) the app started last; returns what it was asked. */
fun MainActivity.answer(resultCode: Int, data: Intent?): Intent {
    // Consumes the recorded start, so it can't be answered twice. receiveResult then calls
    // onActivityResult with the request code the app used for this intent.
    val sent = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(sent, resultCode, data)
    return sent
}

package com.obmetro.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.yalantis.ucrop.UCrop

import org.json.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single activity that owns both WebViews; its private fields are shared by the WebView callbacks,
 * the activity-result launchers and the nested JavaScript bridge class.
 */
class MainActivity : AppCompatActivity() {

    /** ----- WebView & Popup ----- **/
    private lateinit var webView: WebView
    /**
     * The one open popup window, or null; while it is set, it sits above the main WebView in the
     * same container and takes back-key presses first.
     */
    private var mPopupWebView: WebView? = null

    /** ----- File Upload & Crop ----- **/
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Absolute path of the file the camera app was told to write into; createImageFile sets it and
     * handleFileChooserResult reads it back, because a capture that uses EXTRA_OUTPUT usually
     * returns no data URI.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Set by the choice made in the upload dialog and read when a picker result arrives;
     * handleFileChooserResult resets it to false in its finally block.
     */
    private var shouldCropImage: Boolean = false

    /** ----- QR Code Scanner ----- **/
    private lateinit var scanButton: FloatingActionButton

    /**
     * Log tag shared by every message in this class, including page console output relayed from
     * both WebViews.
     */
    private val TAG = "PortalWebView"

    /** ---------- Crop Launcher ---------- */
    private val cropLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCropResult(result.resultCode, result.data)
        }

    /** ---------- Photo Picker (Gallery) ---------- */
    private val pickMediaLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // A non-null URI goes on to handlePhotoPickerResult; null means the user backed
                // out, and the page's pending upload is answered with null so its file input is
                // released.
                Log.d(TAG, "Selected URI: $uri")
                handlePhotoPickerResult(uri)
            } else {
                Log.d(TAG, "No media selected")
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }

    /** ---------- QR Scanner ---------- */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            result.contents?.let { qrContent ->
                Log.d(TAG, "QR Code scanned: $qrContent")

                // A payload such as R12345|anything is treated as a user reference, and the digits
                // between R and the bar become the yID passed to fetchUserEmail. A payload like
                // RABC| passes this test but yields an empty yID, so it ends in the invalid-format
                // toast. Any other text is searched for an email address directly.
                if (qrContent.startsWith("R") && qrContent.contains("|")) {
                    val yID = extractYIDFromQR(qrContent)
                    if (yID.isNotEmpty()) {
                        fetchUserEmail(yID)
                    } else {
                        Toast.makeText(this, "Invalid QR code format", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Direct path: extractEmailFromQR returns an empty string when no supported
                    // format matches, and a found email is written into the page without any
                    // server lookup.
                    val email = extractEmailFromQR(qrContent)
                    if (email.isNotEmpty()) {
                        populateEmailField(email)
                        Toast.makeText(this, "Email populated: $email", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "No valid data found in QR code", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    /** ---------- File Chooser ---------- */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result.resultCode, result.data)
        }

    /** ---------- Permissions ---------- */
    private val scanPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Reached after the scan button or the bridge asked for the camera and the user
                // granted it, so the scanner opens without a second tap.
                launchQRScanner()
            } else {
                Toast.makeText(this, "Camera permission required for QR scanning", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Camera permission asked on behalf of a page upload: a grant reopens the choice dialog, and a
     * denial answers the pending upload with null so the page is not left waiting.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                showFileChooserDialogWithCrop()
            } else {
                Toast.makeText(this, "Camera permission required for photo capture", Toast.LENGTH_LONG).show()
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }

    /**
     * Used by checkAllPermissionsAndOpenCamera; the camera opens only when every entry in the
     * returned map is true.
     */
    private val multiplePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.all { it.value }
            if (allGranted) {
                openCamera()
            } else {
                Toast.makeText(this, "Camera and storage permissions required", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Gallery picks are cropped only when the dialog choice set shouldCropImage; otherwise the
     * picked URI goes to the page as a one-element array.
     */
    private fun handlePhotoPickerResult(uri: Uri) {
        if (shouldCropImage) {
            startCroppingAfterSourceCheck(uri)
        } else {
            filePathCallback?.onReceiveValue(arrayOf(uri))
            filePathCallback = null
        }
    }

    /** ---------- Activity Lifecycle ---------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page fills the screen, so the action bar is hidden before the layout is inflated.
        supportActionBar?.hide()
        // A failure while building the views is logged and shown as a toast instead of crashing
        // the activity, and a failure before the back callback is added leaves the default back
        // behavior.
        try {
            setContentView(R.layout.activity_main)
            // setupWebView must run before anything touches webView, because the lateinit field is
            // assigned there.
            setupWebView()
            setupScanButton()

            // Make `host` visible to page JS
            webView.evaluateJavascript(
                """
                var host = "https://your-api-domain.com"; // TODO: set your API URL
                window.onerror = function(msg, url, line, col, error) {
                    console.log('JavaScript Error: ' + msg + ' at line ' + line);
                    return true;
                };
                """.trimIndent(), null
            )

            // Script evaluated before this load runs in whichever document is current;
            // onPageFinished defines host again for every page that finishes loading, including
            // the asset index.html loaded here.
            webView.loadUrl("file:///android_asset/index.html")

            // Back order: step back in the popup's history, else close the popup, else step back
            // in the main WebView, else finish the activity.
            onBackPressedDispatcher.addCallback(this) {
                when {
                    mPopupWebView != null -> {
                        if (mPopupWebView!!.canGoBack()) mPopupWebView!!.goBack() else closePopupWindow()
                    }
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
            Toast.makeText(this, "Error initializing app: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** ---------- WebView Setup ---------- */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        try {
            // The WebView comes from the layout; it must be assigned before the settings, cookie
            // and client calls below use it.
            webView = findViewById(R.id.webView)

            webView.settings.apply {
                // JavaScript and DOM storage are needed by the page's own scripts, by the bridge
                // calls and by the helper code injected after each load.
                javaScriptEnabled = true
                domStorageEnabled = true

                // Fixed at 100 so the system font-size setting does not rescale page text; pinch
                // zoom stays available, with the on-screen zoom buttons hidden.
                textZoom = 100
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false

                // Wide viewport plus overview mode lets pages with a viewport meta tag size
                // themselves and zooms other pages out to the screen width.
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // Custom user agent string for this WebView; the popup copies it so both windows
                // identify themselves the same way to servers.
                userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36 VoteraApp/1.0"

                // File and content URLs may be loaded directly, but scripts in a file page may not
                // read other file or cross-origin content.
                allowFileAccess = true
                allowContentAccess = true
                allowUniversalAccessFromFileURLs = false
                allowFileAccessFromFileURLs = false

                // Media may start without a tap, and the compatibility mode lets an https page
                // still load some http subresources.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                // Both multiple-window flags are needed before WebView calls onCreateWindow for
                // window.open and target blank links; without them the popup code below is never
                // reached.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                databaseEnabled = true
            }

            // The popup gets the same workaround, so neither WebView loses touch gestures to its
            // parent layout.
            installTouchWorkarounds(webView)

            CookieManager.getInstance().apply {
                // Third-party cookie acceptance is a per-WebView setting, which is why the popup
                // sets it again for its own instance.
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }

            // Exposes WebAppInterface to page scripts as window.AndroidInterface; the JSONP lookup
            // script reports its results through showToast under this name.
            webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")

            // Downloads go to the system DownloadManager instead of loading in the WebView; the
            // content disposition and MIME type feed the guessed file name.
            webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                try {
                    val request = DownloadManager.Request(Uri.parse(url))
                    // The WebView's current cookies for the URL and the page's user agent are
                    // copied into the request, so a download behind a logged-in session is fetched
                    // with that same session.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    request.addRequestHeader("cookie", cookies)
                    request.addRequestHeader("User-Agent", userAgent)
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                    request.setDescription("Downloading FRSC Statement...")
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // Saves into the shared Downloads folder under the same guessed name used as
                    // the title, and the notification stays visible after completion.
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimetype)
                    )
                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(request)
                    Toast.makeText(applicationContext, "Downloading...", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any failure while building or enqueuing the request only shows a toast; the
                    // page is not told.
                    Toast.makeText(applicationContext, "Download failed", Toast.LENGTH_SHORT).show()
                }
            }

            webView.webViewClient = object : WebViewClient() {

                // Runs after every main-frame load, so the injected helpers reach each new page,
                // not just the first one.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "Page loaded: $url")

                    // The script defines host only when the page lacks it, cancels clicks on
                    // anchors whose href is empty, a hash or a javascript no-op so they never
                    // start a navigation, and logs each file input's change event to the console,
                    // which onConsoleMessage forwards to Logcat.
                    val hostJS = """
                        if (typeof host === 'undefined') {
                            var host = "https://your-api-domain.com";
                        }
                        (function(){
                          var BAD = ["", "javascript:void(0)", "javascript:;", "#"];
                          document.querySelectorAll('a[href]').forEach(function(a){
                            var href = (a.getAttribute('href')||'').trim();
                            if (BAD.indexOf(href) !== -1) {
                              a.addEventListener('click', function(e){ e.preventDefault(); }, {passive:false});
                            }
                          });
                        })();
                        
                        // Debug file inputs
                        (function() {
                            var fileInputs = document.querySelectorAll('input[type="file"]');
                            console.log('Found ' + fileInputs.length + ' file input(s) on page');
                            fileInputs.forEach(function(input, index) {
                                input.addEventListener('change', function(e) {
                                    console.log('File input ' + index + ' changed:', e.target.files);
                                });
                            });
                        })();
                    """.trimIndent()
                    view.evaluateJavascript(hostJS, null)
                }

                // Returning true cancels a navigation and false lets the WebView load it. Subframe
                // navigations always pass through; main-frame ones go through blank filtering,
                // fragment detection, the asset-folder redirect and finally the external-scheme
                // handler.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val url = request.url
                    val s = url.toString().trim()

                    if (!request.isForMainFrame) return false
                    // Blank and javascript: targets are swallowed; lowercasing makes an upper-case
                    // JAVASCRIPT: prefix match as well.
                    if (s.isEmpty() || s == "about:blank" || s == "about:blank#" || s.lowercase().startsWith("javascript:")) {
                        Log.d(TAG, "Swallowing empty/blank navigation: $s")
                        return true
                    }

                    // Same-page anchor jumps must return false so the WebView scrolls in place
                    // instead of the later checks treating them as new loads.
                    if (isSameDocumentFragmentNav(view, url)) return false

                    // Asset folders have no listing, so a link to an asset path ending in a slash
                    // is redirected to index.html at the asset root.
                    if (url.scheme == "file" && s.startsWith("file:///android_asset/")) {
                        val p = url.path
                        if (p != null && p.endsWith("/")) {
                            Log.d(TAG, "Directory hit under assets -> index.html")
                            view.loadUrl("file:///android_asset/index.html")
                            return true
                        }
                    }

                    // tel, mailto, sms, intent and Google Play links are handed to other apps;
                    // everything else, ordinary http and https included, loads in this WebView.
                    if (handleSpecialSchemes(url)) return true
                    return false
                }

                @Deprecated("Deprecated in API 24")
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, u: String): Boolean {
                    val url = u.trim()
                    if (url.isEmpty() || url == "about:blank" || url == "about:blank#" || url.lowercase().startsWith("javascript:")) {
                        Log.d(TAG, "Swallowing empty/blank navigation (legacy): $url")
                        return true
                    }
                    // A string that fails to parse gives null, which skips the fragment check and
                    // makes the last line return false.
                    val uri = runCatching { Uri.parse(url) }.getOrNull()
                    if (uri != null && isSameDocumentFragmentNav(view, uri)) return false
                    if (url.startsWith("file:///android_asset/") && url.endsWith("/")) {
                        view.loadUrl("file:///android_asset/index.html")
                        return true
                    }
                    return uri != null && handleSpecialSchemes(uri)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Subresource failures, such as a missing image, are ignored; only a failed
                    // main document shows the connection toast.
                    if (!request.isForMainFrame) return
                    Log.w(TAG, "Main-frame error: ${error.description} (${error.errorCode}) url=${request.url}")
                    Toast.makeText(this@MainActivity, "Load failed. Check connection.", Toast.LENGTH_SHORT).show()
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    // HTTP error statuses are only logged, and only for the main document; the
                    // server's error page itself still displays.
                    if (!request.isForMainFrame) return
                    Log.w(TAG, "HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase} on ${request.url}")
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Every certificate error cancels the load; the page sees a failed request and
                    // the user sees a toast.
                    handler.cancel()
                    Toast.makeText(this@MainActivity, "SSL error. Cannot proceed.", Toast.LENGTH_SHORT).show()
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
                // Forwards page console output, the injected file-input logs included, to Logcat
                // with its source and line; calling super keeps the default handling.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        Log.d(TAG, "WebView Console [${it.sourceId()}:${it.lineNumber()}]: ${it.message()}")
                    }
                    return super.onConsoleMessage(consoleMessage)
                }

                // Page alert() calls become toasts; confirm() releases the script blocked on the
                // alert, and returning true stops the WebView from showing its own dialog.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    Log.d(TAG, "JavaScript Alert: $message")
                    Toast.makeText(this@MainActivity, message ?: "", Toast.LENGTH_SHORT).show()
                    result?.confirm()
                    return true
                }

                // Called when a page file input is activated. Returning true takes ownership of
                // the callback, which must later receive exactly one value. A callback still
                // pending from an earlier request is answered with null first, so the earlier
                // input is released.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.d(TAG, "File chooser requested")
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = filePathCallback

                    val acceptTypes = fileChooserParams?.acceptTypes
                    val isImageRequest = acceptTypes?.any { it.contains("image") } == true
                    val hasCameraRequest = isImageRequest || fileChooserParams?.isCaptureEnabled == true

                    if (hasCameraRequest &&
                        ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The dialog then opens from cameraPermissionLauncher's callback once the
                        // user answers; a denial answers the page with null.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    } else {
                        showFileChooserDialogWithCrop()
                    }
                    return true
                }

                /** ---------- Popup Owner ---------- */
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    Log.d(TAG, "onCreateWindow called - Dialog:$isDialog Gesture:$isUserGesture")

                    // Reached for window.open and target blank links because multiple windows are
                    // enabled; any existing popup is closed first, so at most one popup exists at
                    // a time.
                    closePopupWindow()
                    // ---- Popup WebView
                    mPopupWebView = WebView(this@MainActivity).apply {
                        // The popup mirrors the main WebView's settings and user agent so pages
                        // behave the same in it; the transparent background lets the main page
                        // show through until the popup paints.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.textZoom = 100
                        settings.setSupportZoom(true)
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.setSupportMultipleWindows(true)
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.userAgentString = webView.settings.userAgentString
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.allowUniversalAccessFromFileURLs = false
                        settings.allowFileAccessFromFileURLs = false
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    }

                    // Same touch handling as the main WebView, and the popup takes focus so
                    // keyboard input goes to it.
                    installTouchWorkarounds(mPopupWebView!!)
                    mPopupWebView?.apply {
                        isFocusable = true
                        isFocusableInTouchMode = true
                        requestFocus()
                    }

                    // Acceptance is repeated for the new instance; the cookie store itself is the
                    // shared CookieManager, so both windows see the same session cookies.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mPopupWebView!!, true)

                    // ---- Popup behavior
                    mPopupWebView?.webViewClient = object : WebViewClient() {
                        // Same filters as the main WebView except the asset-folder redirect; plain
                        // web links stay inside the popup.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (!request.isForMainFrame) return false
                            val u = request.url
                            val s = u.toString().trim()
                            if (s.isEmpty() || s == "about:blank" || s == "about:blank#" || s.lowercase().startsWith("javascript:")) return true
                            if (isSameDocumentFragmentNav(view, u)) return false
                            if (handleSpecialSchemes(u)) return true
                            // Let normal http/https open in the popup
                            return false
                        }
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            Log.d(TAG, "Popup page loaded: $url")
                        }
                    }

                    mPopupWebView?.webChromeClient = object : WebChromeClient() {
                        // window.close() from the popup page removes and destroys it.
                        override fun onCloseWindow(window: WebView?) {
                            Log.d(TAG, "Popup window close requested")
                            closePopupWindow()
                        }
                        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                            consoleMessage?.let {
                                Log.d(TAG, "Popup Console [${it.sourceId()}:${it.lineNumber()}]: ${it.message()}")
                            }
                            // Returning true marks console messages as handled after logging them
                            // with a Popup prefix.
                            return true
                        }
                        override fun onCreateWindow(
                            view: WebView?,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: Message?
                        ): Boolean {
                            // Block nested popups
                            Log.d(TAG, "Nested popup requested - blocking")
                            // Returning false refuses the request, so a popup page cannot open a
                            // second window.
                            return false
                        }
                    }

                    // ---- Attach popup to the same container as the main webview
                    val container = findViewById<FrameLayout>(R.id.web_container)
                    // The popup fills the shared container; because it is added after the main
                    // WebView, it is drawn on top of it.
                    val lp = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    container?.addView(mPopupWebView, lp)

                    // Connect the new window's transport to our popup WebView
                    val transport = resultMsg?.obj as? WebView.WebViewTransport
                    // The WebView hands over the new window through a WebViewTransport in
                    // resultMsg.obj; setting the popup on it and sending the message makes the
                    // popup load the requested page, and returning true reports that the window
                    // was created.
                    transport?.webView = mPopupWebView
                    resultMsg?.sendToTarget()
                    return true
                }

                // window.close() from the main page only closes any open popup; the main WebView
                // stays.
                override fun onCloseWindow(window: WebView?) {
                    Log.d(TAG, "Main window close requested")
                    closePopupWindow()
                }
            }

        } catch (e: Exception) {
            // Setup failures are logged and setup stops at the failing step.
            Log.e(TAG, "Error setting up WebView: ${e.message}", e)
        }
    }

    /** ---------- File Upload Dialog ---------- */
    private fun showFileChooserDialogWithCrop() {
        try {
            // Indexes 0 to 3 in the click handler follow this array's order, so reordering the
            // labels means reordering the when branches.
            val options = arrayOf("Choose Document", "Choose from Gallery (with crop)", "Take Photo (with crop)", "Cancel")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select File")
            builder.setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        Log.d(TAG, "Selected: Document")
                        // Documents are never cropped; the result comes back through
                        // fileChooserLauncher to handleFileChooserResult.
                        shouldCropImage = false
                        openDocumentPicker()
                    }
                    1 -> {
                        Log.d(TAG, "Selected: Gallery WITH crop")
                        // The system photo picker returns its URI through pickMediaLauncher, where
                        // this flag sends it to the crop screen.
                        shouldCropImage = true
                        pickMediaLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                    2 -> {
                        Log.d(TAG, "Selected: Camera WITH crop")
                        // Camera captures are cropped too; a missing permission is requested
                        // first, and a grant reopens this dialog rather than going straight to the
                        // camera.
                        shouldCropImage = true
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        } else {
                            openCamera()
                        }
                    }
                    3 -> {
                        // Cancel here, and a dismissal by back press or outside tap in the
                        // listener below, both answer the page with null so the file input is
                        // released.
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                        dialog.dismiss()
                    }
                }
            }
            builder.setOnCancelListener {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            builder.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing file chooser dialog: ${e.message}", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun openDocumentPicker() {
        try {
            // The broad type is paired with EXTRA_MIME_TYPES, which narrows choices to office
            // documents, plain text, CSV and common images; CATEGORY_OPENABLE limits results to
            // content that can be opened as a stream.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(
                        "application/pdf",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "text/plain",
                        "text/csv",
                        "image/jpeg",
                        "image/png",
                        "image/gif",
                        "image/webp"
                    )
                )
            }
            // The chooser wrapper lets the user pick which app supplies the document.
            val chooser = Intent.createChooser(intent, "Select Document")
            fileChooserLauncher.launch(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening document picker: ${e.message}", e)
            Toast.makeText(this, "Unable to open document picker", Toast.LENGTH_SHORT).show()
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /**
     * Relies on the MIME type reported by the content resolver, so the answer depends on the
     * provider; a null type counts as not an image.
     */
    private fun isImageFile(uri: Uri): Boolean {
        val mimeType = contentResolver.getType(uri)
        Log.d(TAG, "File MIME type: $mimeType")
        return mimeType?.startsWith("image/") == true
    }

    /**
     * Crops a URI that came from the camera or document paths. The output is a new timestamped
     * JPEG in the app's external Pictures folder, shared with the crop activity through the app's
     * FileProvider authority.
     */
    private fun startCropping(sourceUri: Uri) {
        try {
            Log.d(TAG, "Starting crop for URI: $sourceUri")
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val destinationFileName = "CROPPED_${timeStamp}.jpg"
            val destinationFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), destinationFileName)
            val destinationUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", destinationFile)
            Log.d(TAG, "Crop destination: $destinationUri")

            // Starts with a 1:1 frame and scales the result so neither side exceeds 1024 pixels;
            // the options from getCropOptions let the user resize the frame freely.
            val cropIntent = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(1024, 1024)
                .withOptions(getCropOptions())
                .getIntent(this)

            Log.d(TAG, "Launching crop activity")
            cropLauncher.launch(cropIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting crop: ${e.message}", e)
            Toast.makeText(this, "Error starting image crop: ${e.message}", Toast.LENGTH_LONG).show()
            // If the crop screen cannot start, the page still gets the uncropped source image
            // rather than nothing.
            filePathCallback?.onReceiveValue(arrayOf(sourceUri))
            filePathCallback = null
        }
    }

    /**
     * Photo-picker variant: the source is opened and closed once first, so an unreadable URI fails
     * here with a clear message instead of inside the crop screen, and the destination folder is
     * created before its FileProvider URI is built.
     */
    private fun startCroppingAfterSourceCheck(sourceUri: Uri) {
        try {
            Log.d(TAG, "Starting crop for URI: $sourceUri")
            try {
                val inputStream = contentResolver.openInputStream(sourceUri)
                inputStream?.close()
                Log.d(TAG, "Source URI is accessible")
            } catch (e: Exception) {
                Log.e(TAG, "Source URI not accessible: ${e.message}")
                throw Exception("Cannot access source image: ${e.message}")
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val destinationFileName = "CROPPED_${timeStamp}.jpg"
            val destinationFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), destinationFileName)
            destinationFile.parentFile?.mkdirs()

            val destinationUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", destinationFile)
            Log.d(TAG, "Crop destination: $destinationUri")

            val cropIntent = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(1024, 1024)
                .withOptions(getCropOptions())
                .getIntent(this)

            Log.d(TAG, "Launching crop activity")
            cropLauncher.launch(cropIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting crop: ${e.message}", e)
            Toast.makeText(this, "Crop error: ${e.message}", Toast.LENGTH_LONG).show()
            // As in startCropping, a failure falls back to sending the original image.
            filePathCallback?.onReceiveValue(arrayOf(sourceUri))
            filePathCallback = null
        }
    }

    /**
     * Shared by both crop paths: JPEG at quality 85, bottom controls shown, a free-form frame with
     * its border and grid drawn.
     */
    private fun getCropOptions(): UCrop.Options {
        return UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(85)
            setHideBottomControls(false)
            setFreeStyleCropEnabled(true)
            setShowCropFrame(true)
            setShowCropGrid(true)
        }
    }

    /**
     * Each outcome answers the page once: the cropped file's URI on success, and null for a
     * missing output, a crop error or a cancel; the callback is cleared afterwards in every case.
     */
    private fun handleCropResult(resultCode: Int, data: Intent?) {
        try {
            if (resultCode == RESULT_OK && data != null) {
                val resultUri = UCrop.getOutput(data)
                if (resultUri != null) {
                    filePathCallback?.onReceiveValue(arrayOf(resultUri))
                    Log.d(TAG, "Cropped image: $resultUri")
                } else {
                    filePathCallback?.onReceiveValue(null)
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // UCrop reports its error through the result intent, which getError reads.
                val cropError = UCrop.getError(data!!)
                Log.e(TAG, "Crop error: ${cropError?.message}")
                Toast.makeText(this, "Crop failed", Toast.LENGTH_SHORT).show()
                filePathCallback?.onReceiveValue(null)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
        } catch (e: Exception) {
            Log.e(TAG, "Error handling crop result: ${e.message}", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /** ---------- Helpers ---------- */
    private fun installTouchWorkarounds(wv: WebView) {
        // Every touch asks the parent layout not to intercept the gesture, so scrolling and pinch
        // zoom inside the page are not taken over by an enclosing container; returning false lets
        // the WebView still handle the touch itself.
        wv.setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
        // Scrollbars draw over the content, and overscroll effects appear only when the page is
        // larger than the view.
        wv.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        wv.isVerticalScrollBarEnabled = true
        wv.overScrollMode = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS
    }

    /**
     * True only when the target has a non-empty fragment and matches the current page's scheme,
     * host and path. For example, index.html#terms opened from the asset index.html qualifies,
     * while a bare index.html or a fragment on another path does not. With no current URL, or one
     * that fails to parse, the answer is false.
     */
    internal fun isSameDocumentFragmentNav(view: WebView, target: Uri): Boolean {
        val curUrl = view.url ?: return false
        val cur = runCatching { Uri.parse(curUrl) }.getOrNull() ?: return false
        return !target.fragment.isNullOrEmpty() &&
                target.scheme == cur.scheme &&
                target.host == cur.host &&
                target.path == cur.path
    }

    /**
     * Image-only chooser without cropping; its results also return through handleFileChooserResult
     * with shouldCropImage left as it is.
     */
    private fun showFileChooserDialog() {
        try {
            val options = arrayOf("Choose from Gallery", "Take Photo", "Cancel")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select Image")
            builder.setItems(options) { dialog, which ->
                when (which) {
                    0 -> openGallery()
                    1 -> openCamera()
                    2 -> {
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                        dialog.dismiss()
                    }
                }
            }
            builder.setOnCancelListener {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            builder.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing file chooser dialog: ${e.message}", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun openGallery() {
        try {
            // ACTION_PICK with an image type lets a gallery app return one image as the result's
            // data URI.
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening gallery: ${e.message}", e)
            Toast.makeText(this, "Unable to open gallery", Toast.LENGTH_SHORT).show()
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /**
     * Creates an empty target file, gives the camera app write access to it through a FileProvider
     * URI, and routes the result to handleFileChooserResult, which reads the photo back from
     * cameraPhotoPath.
     */
    private fun openCamera() {
        try {
            val photoFile = createImageFile()
            photoFile?.let { file ->
                val photoURI = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // resolveActivity returns null when no activity matches the intent, and then the
                // page is answered with null instead of launching.
                if (intent.resolveActivity(packageManager) != null) {
                    fileChooserLauncher.launch(intent)
                } else {
                    Toast.makeText(this, "No camera app available", Toast.LENGTH_SHORT).show()
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }
            } ?: run {
                // A null from createImageFile means no file could be made, so the upload ends with
                // null.
                Toast.makeText(this, "Unable to create photo file", Toast.LENGTH_SHORT).show()
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening camera: ${e.message}", e)
            Toast.makeText(this, "Camera error: ${e.message}", Toast.LENGTH_SHORT).show()
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /**
     * createTempFile adds random characters between the prefix and .jpg, so two captures within
     * the same second still get distinct files; the path is stored in cameraPhotoPath as a side
     * effect.
     */
    private fun createImageFile(): File? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "VOTERA_${timeStamp}_"
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile(imageFileName, ".jpg", storageDir).also { cameraPhotoPath = it.absolutePath }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating image file: ${e.message}", e)
            null
        }
    }

    /**
     * Common landing point for the document picker, the gallery and the camera. A data URI in the
     * result wins over the stored camera file, so a camera app that returns its own URI is used as
     * it is.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        try {
            Log.d(TAG, "handleFileChooserResult: resultCode=$resultCode, shouldCropImage=$shouldCropImage")
            if (resultCode == RESULT_OK) {
                var resultUri: Uri? = null
                val dataUri = data?.data
                if (dataUri != null) {
                    resultUri = dataUri
                    Log.d(TAG, "File selected: $resultUri")
                } else if (cameraPhotoPath != null) {
                    // The camera file counts only if it exists; a capture that wrote nothing falls
                    // through to the null answer.
                    val photoFile = File(cameraPhotoPath!!)
                    if (photoFile.exists()) {
                        resultUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
                        Log.d(TAG, "Camera photo saved: $resultUri")
                    }
                }

                if (resultUri != null) {
                    // Cropping needs both the dialog choice and an image MIME type, so a PDF
                    // picked after a crop option is returned unchanged. Once cropping starts, the
                    // callback stays pending until handleCropResult answers it.
                    if (shouldCropImage && isImageFile(resultUri)) {
                        Log.d(TAG, "Starting crop for: $resultUri")
                        startCropping(resultUri)
                    } else {
                        Log.d(TAG, "Returning file without crop")
                        filePathCallback?.onReceiveValue(arrayOf(resultUri))
                        filePathCallback = null
                        // The toast wording depends only on the MIME type: an image prefix versus
                        // everything else.
                        val fileType = if (isImageFile(resultUri)) "Image" else "Document"
                        Toast.makeText(this, "$fileType selected successfully", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.d(TAG, "No valid source URI found")
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }
            } else {
                Log.d(TAG, "File chooser cancelled or failed")
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            // Cleared on every outcome so a later document pick cannot fall back to an old camera
            // file.
            cameraPhotoPath = null
        } catch (e: Exception) {
            Log.e(TAG, "Error handling file chooser result: ${e.message}", e)
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            cameraPhotoPath = null
        } finally {
            // Reset even when an exception escaped, so the next upload starts without cropping.
            shouldCropImage = false
        }
    }

    /**
     * Returns true when the URI is taken out of the WebView, even if no app could handle it, so
     * the WebView never tries to load these schemes itself. For example, sms:123?body=hi has the
     * scheme-specific part 123?body=hi and becomes smsto:123?body=hi for ACTION_SENDTO.
     */
    internal fun handleSpecialSchemes(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        return when (scheme.lowercase()) {
            "tel" -> { runCatching { startActivity(Intent(Intent.ACTION_DIAL, uri)) }; true }
            "mailto" -> { runCatching { startActivity(Intent(Intent.ACTION_SENDTO, uri)) }; true }
            "sms", "smsto" -> {
                val smsUri = if (scheme.lowercase() == "sms") Uri.parse("smsto:" + uri.schemeSpecificPart) else uri
                runCatching { startActivity(Intent(Intent.ACTION_SENDTO, smsUri)) }
                true
            }
            "intent" -> {
                try {
                    // An intent: URI is parsed into an Intent, given the browsable category and
                    // stripped of its explicit component and selector, so it is resolved like a
                    // browser link rather than aimed at a named component.
                    val i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    // If no app matches, a browser_fallback_url extra is opened, but only when it
                    // is an http or https URL; other failures are logged and the method still
                    // returns true.
                    try { startActivity(i) } catch (e: ActivityNotFoundException) {
                        i.getStringExtra("browser_fallback_url")
                            ?.takeIf { URLUtil.isNetworkUrl(it) }
                            ?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addCategory(Intent.CATEGORY_BROWSABLE)) }
                    }
                } catch (e: Exception) { Log.w(TAG, "Failed to handle intent: ${e.message}") }
                true
            }
            else -> {
                // Any other scheme stays in the WebView unless the host contains the Google Play
                // host string, in which case the link goes to an outside app.
                if (uri.host?.contains("play.google.com") == true) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; true } else false
            }
        }
    }

    /** ---------- Popup close ---------- */
    internal fun closePopupWindow() {
        // Does nothing when no popup is open. The view is removed from the container before it is
        // destroyed, and the field is cleared so the back handler and onCreateWindow see no popup.
        mPopupWebView?.let { popup ->
            val container = findViewById<FrameLayout>(R.id.web_container)
            container?.removeView(popup)
            popup.destroy()
            mPopupWebView = null
            Log.d(TAG, "Popup window closed and cleaned up")
        }
    }

    /** ---------- QR Scanner ---------- */
    private fun setupScanButton() {
        try {
            // Both this button and the bridge's scanQRCode start scanning through
            // checkCameraPermissionAndScan.
            scanButton = findViewById(R.id.scanButton)
            scanButton.setOnClickListener { checkCameraPermissionAndScan() }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up scan button: ${e.message}", e)
        }
    }

    private fun checkCameraPermissionAndScan() {
        // With permission already granted the scanner opens directly; otherwise
        // scanPermissionLauncher asks and opens it on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQRScanner()
        } else {
            scanPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchQRScanner() {
        try {
            // Decodes QR codes only, uses camera id 0, beeps on a hit, keeps no barcode image and
            // allows rotation, with PortraitCaptureActivity as the scanner screen.
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Transfer with QR code")
                setCameraId(0)
                setBeepEnabled(true)
                setBarcodeImageEnabled(false)
                setOrientationLocked(false)
                setCaptureActivity(PortraitCaptureActivity::class.java)
            }
            barcodeLauncher.launch(options)
        } catch (e: Exception) {
            Log.e(TAG, "Error launching QR scanner: ${e.message}", e)
            Toast.makeText(this, "Error opening QR scanner", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds the first R followed by digits and a bar anywhere in the text: R12345|x gives 12345,
     * R12|R34| gives 12, and text with no such run gives an empty string.
     */
    private fun extractYIDFromQR(qrContent: String): String {
        return try {
            val pattern = Regex("R(\\d+)\\|")
            pattern.find(qrContent)?.groupValues?.get(1) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting yID from QR: ${e.message}", e)
            ""
        }
    }

    /**
     * Does not wait for an answer; it injects a script, and the page performs the lookup and
     * reports back through AndroidInterface.showToast.
     */
    private fun fetchUserEmail(yID: String) {
        runOnUiThread { Toast.makeText(this, "Fetching user details...", Toast.LENGTH_SHORT).show() }

        val apiUrl = "https://api.voting-host.example/api/getUser"
        // JSONP request: the page loads the API script, which calls back with the user data
        val jsCallback = """
            (function() {
                var script = document.createElement('script');
                var callbackName = 'getUserCallback_' + Date.now();

                window[callbackName] = function(data) {
                    console.log('API Response:', data);
                    if (data.symbol === 1 && data.email) {
                        var emailField = document.querySelector('input[type="email"][name="email"]') ||
                                         document.querySelector('input[type="email"]') ||
                                         document.querySelector('#email');
                        if (emailField) {
                            emailField.value = data.email;
                            emailField.dispatchEvent(new Event('input', { bubbles: true }));
                            emailField.dispatchEvent(new Event('change', { bubbles: true }));
                            emailField.style.backgroundColor = '#c6f6d5';
                            setTimeout(function(){ emailField.style.backgroundColor=''; }, 1000);
                            if (window.AndroidInterface) AndroidInterface.showToast('Email found: ' + data.email);
                        }
                    } else {
                        if (window.AndroidInterface) AndroidInterface.showToast(data.message || 'User not found');
                    }
                    delete window[callbackName];
                    document.body.removeChild(script);
                };

                script.src = '$apiUrl?yID=$yID&callback=' + callbackName;
                script.onerror = function() {
                    if (window.AndroidInterface) AndroidInterface.showToast('Error connecting to server');
                    delete window[callbackName];
                    document.body.removeChild(script);
                };
                document.body.appendChild(script);
            })();
        """.trimIndent()

        // The injected script adds a script tag whose URL carries the yID and a callback name made
        // unique with Date.now(). The response calls that global function, which fills the first
        // matching email field only when symbol is 1 and email is set, fires input and change
        // events and highlights the field for a second. The function and the tag are removed
        // afterwards, and a load error removes both as well.
        webView.evaluateJavascript(jsCallback, null)
    }

    private fun extractEmailFromQR(qrContent: String): String {
        return try {
            when {
                qrContent.contains("@") && !qrContent.contains(":") -> qrContent.trim()
                qrContent.contains("email:") -> qrContent.substringAfter("email:").trim()
                qrContent.contains("\"email\"") -> {
                    val pattern = Regex("\"email\"\\s*:\\s*\"([^\"]+)\"")
                    pattern.find(qrContent)?.groupValues?.get(1) ?: ""
                }
                qrContent.contains("email=") -> qrContent.substringAfter("email=").substringBefore("&").trim()
                else -> ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting email from QR: ${e.message}", e)
            ""
        }
    }

    /**
     * Collects only the permissions still missing: CAMERA, plus READ_MEDIA_IMAGES on API 33 and
     * later or READ_EXTERNAL_STORAGE below it. An empty list opens the camera at once; otherwise
     * the multi-permission launcher opens it after every permission is granted.
     */
    private fun checkAllPermissionsAndOpenCamera() {
        val permissionsNeeded = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (permissionsNeeded.isNotEmpty()) {
            multiplePermissionLauncher.launch(permissionsNeeded.toTypedArray())
        } else {
            openCamera()
        }
    }

    /**
     * JSONObject.quote turns the email into a quoted, escaped string literal, so a value
     * containing a double quote cannot end the script's string early. The selectors are tried from
     * most to least specific, and the input and change events let the page's own listeners see the
     * new value.
     */
    private fun populateEmailField(email: String, userName: String? = null) {
        val jsCode = """
            (function() {
                try {
                    var emailField = document.querySelector('input[type="email"][name="email"]') ||
                                     document.querySelector('input[type="email"]') ||
                                     document.querySelector('#email') ||
                                     document.querySelector('input[name="email"]');
                    if (emailField) {
                        emailField.value = ${JSONObject.quote(email)};
                        emailField.dispatchEvent(new Event('input', { bubbles: true }));
                        emailField.dispatchEvent(new Event('change', { bubbles: true }));
                        emailField.scrollIntoView({ behavior: 'smooth', block: 'center' });
                        emailField.style.backgroundColor = '#c6f6d5';
                        setTimeout(function(){ emailField.style.backgroundColor=''; }, 1000);
                        ${if (userName != null) "console.log('User: ' + " + JSONObject.quote(userName) + ");" else ""}
                        return true;
                    }
                    return false;
                } catch(e) {
                    console.error('Error populating email field: ' + e);
                    return false;
                }
            })();
        """.trimIndent()

        // evaluateJavascript hands back the script's result JSON-encoded, so the function's false
        // arrives as the text false; a missing field gives a toast, and a found field gives a
        // toast only when a userName was passed.
        webView.evaluateJavascript(jsCode) { result ->
            if (result == "false") {
                Toast.makeText(this, "Email field not found on the page", Toast.LENGTH_SHORT).show()
            } else if (userName != null) {
                Toast.makeText(this, "User: $userName\nEmail: $email", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** ---------- JS Bridge----------- */
    class WebAppInterface(private val activity: MainActivity) {
        /**
         * Bridge methods run on a WebView background thread, so the ones that touch the activity's
         * views or launchers post their work to the UI thread first.
         */
        @JavascriptInterface
        fun scanQRCode() { activity.runOnUiThread { activity.checkCameraPermissionAndScan() } }

        /**
         * Called by the injected lookup script to report results and errors.
         */
        @JavascriptInterface
        fun showToast(message: String) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }

        /**
         * Runs a click on the first file input on the page; the script's false result, meaning no
         * input was found, becomes a toast.
         */
        @JavascriptInterface
        fun triggerFileUpload() {
            activity.runOnUiThread {
                val js = """
                    (function() {
                        var fileInput = document.querySelector('input[type="file"]');
                        if (fileInput) { fileInput.click(); return true; }
                        return false;
                    })();
                """.trimIndent()
                activity.webView.evaluateJavascript(js) { result ->
                    if (result == "false") Toast.makeText(activity, "No file input found on page", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Capability queries for page scripts: file support is always reported true, and camera
         * support reflects whether the device has any camera.
         */
        @JavascriptInterface fun hasFileSupport(): Boolean = true
        @JavascriptInterface
        fun hasCameraSupport(): Boolean = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        /**
         * Returns JSON text built by hand; only cameraSupport varies, while the size limit and the
         * type list are fixed strings.
         */
        @JavascriptInterface
        fun getFileUploadInfo(): String = """
            {
                "fileSupport": true,
                "cameraSupport": ${hasCameraSupport()},
                "maxFileSize": "50MB",
                "supportedTypes": ["image/jpeg", "image/png", "image/gif", "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"]
            }
            """.trimIndent()
    }

    /** ---------- Lifecycle clean ---------- */
    override fun onDestroy() {
        // The popup is removed and destroyed before the activity's own teardown in super.onDestroy
        // runs.
        closePopupWindow()
        super.onDestroy()
    }
}

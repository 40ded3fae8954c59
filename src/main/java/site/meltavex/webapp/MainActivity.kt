/*
 * Hosts one WebView and connects it to Android services. It loads HOME_URL on a fresh start and
 * restores the saved history after recreation. Downloads go through DownloadManager. APK download
 * ids are kept in a set that is mirrored to SharedPreferences, and the package installer is tried
 * right after enqueue, on each completion broadcast and on every onResume. Camera and microphone
 * requests from ALLOWED_ORIGIN are matched to runtime permissions, and file inputs open a system
 * chooser. The pending web permission request and the pending chooser callback each sit in one
 * field until an activity result answers them, and onDestroy answers whatever is still pending. A
 * script wrapping getUserMedia is injected at document start where supported, else after each page
 * finishes.
 */
package site.meltavex.webapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URLConnection

class MainActivity : AppCompatActivity() {
    /**
     * Keeps registerDownloadCompleteReceiver from registering twice and lets onDestroy call
     * unregisterReceiver only for a receiver that was registered, since unregistering an unknown
     * receiver throws IllegalArgumentException.
     */
    private var downloadCompleteReceiverRegistered = false
    /**
     * Limits the unknown-sources settings screen to one opening per activity instance, until
     * enqueueDownload resets it for a new APK. Without it, every onResume after leaving settings
     * without granting would reopen the screen. It is not persisted, so a recreated activity
     * starts at false.
     */
    private var installPermissionRequestShown = false
    /**
     * DownloadManager ids of APKs not yet handed to the installer. It is rewritten to
     * SharedPreferences after each change so ids survive recreation. An id leaves the set when the
     * installer starts, when the download fails, or when DownloadManager no longer has a row for
     * it.
     */
    private val trackedApkDownloadIds = mutableSetOf<Long>()

    private lateinit var webView: WebView

    /**
     * Holds at most one web request waiting on the runtime-permission dialog.
     * handleWebPermissionRequest denies an older one before replacing it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Each stored callback is answered exactly once. It gets null when it is replaced, when the
     * launch fails or in onDestroy, and it gets the picked uris from fileChooserLauncher.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>?>? = null

    /**
     * Becomes the first entry of the script's FALLBACK_PROFILES. The script removes duplicates, so
     * on a low-memory device the 960x540 profile appears once and only 640x360 follows it.
     */
    data class MediaProfile(val width: Int, val height: Int, val frameRate: Int)

    /**
     * Computed on first read, which happens in configureWebView through
     * installMediaCompatibilityPatch. The same value is reused for the log line and for any later
     * fallback injection.
     */
    private val mediaProfile: MediaProfile by lazy { chooseMediaProfile() }

    /**
     * Only ids present in trackedApkDownloadIds lead anywhere (see
     * handleTrackedDownloadCompletion), so completions of non-APK downloads are ignored.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Guards against a null intent or any other action reaching this receiver.
            if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }
            // The -1 default marks a missing extra. Because only positive ids pass the check
            // below, both a missing extra and an id of 0 are dropped.
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (completedId > 0L) {
                handleTrackedDownloadCompletion(completedId)
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result map is ignored. handleRuntimePermissionResult checks the current
            // permission state itself.
            handleRuntimePermissionResult()
        }

    /**
     * Returns early when no callback is stored, as happens in a recreated activity whose field
     * started out null.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFileChooserCallback ?: return@registerForActivityResult
            // The field is cleared before the callback is invoked, so a chooser opened from inside
            // the callback is not wiped afterwards.
            pendingFileChooserCallback = null

            // Null means cancel to WebView. It comes back for a non-OK result or when no uri could
            // be read.
            val uris = extractSelectedUris(result.resultCode, result.data)
            Log.d(TAG, "File chooser returned ${uris?.size ?: 0} file(s)")
            callback.onReceiveValue(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before super.onCreate and setContentView, so the window is already
        // hardware accelerated when the WebView is inflated.
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Ids are loaded before the receiver is registered, so a completion broadcast arriving at
        // once finds its id tracked.
        trackedApkDownloadIds += loadTrackedApkDownloadIds()
        registerDownloadCompleteReceiver()

        webView = findViewById(R.id.webView)
        // Configuration has to come before loadUrl or restoreState below, so the clients, settings
        // and document-start script apply to the first page.
        configureWebView(webView)
        Log.i(TAG, "Media fallback profile: ${mediaProfile.width}x${mediaProfile.height} @ ${mediaProfile.frameRate}fps")

        // Back moves through WebView history first and finishes the activity only when there is
        // nothing to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        // A null bundle means a fresh start. Otherwise (rotation, or recreate() after a renderer
        // loss) the back/forward list written by onSaveInstanceState is restored instead of
        // reloading the home page.
        if (savedInstanceState == null) {
            webView.loadUrl(HOME_URL)
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView back/forward list into the same bundle that onCreate hands to
        // restoreState.
        webView.saveState(outState)
    }

    override fun onPause() {
        // pauseTimers applies to every WebView in the process, which is why onResume calls
        // resumeTimers to undo it.
        webView.onPause()
        webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.resumeTimers()
        webView.onResume()
        // Runs on every return to the activity. This covers downloads that finished while the app
        // was in the background and retries after the user comes back from the unknown-sources
        // settings screen.
        promptPendingApkInstalls()
    }

    override fun onDestroy() {
        // Answers the pending web requests before the WebView is torn down, so the page does not
        // wait on callbacks that would never fire.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = null

        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null

        if (downloadCompleteReceiverRegistered) {
            unregisterReceiver(downloadCompleteReceiver)
            downloadCompleteReceiverRegistered = false
        }

        // The WebView is stopped, detached from its chrome client and destroyed before
        // super.onDestroy.
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        // Remote debugging of web contents follows the app's debuggable flag: on for debuggable
        // builds, off otherwise. The setting is static, so it covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // setRendererPriorityPolicy exists only from API 26. The true argument waives the
        // important priority while the WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                true
            )
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Lets pages start audio and video playback without a user tap.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            loadsImagesAutomatically = true
            // With both settings off, pages cannot open new windows by script, and links that
            // target a new window load in this WebView.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            offscreenPreRaster = true
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView. enqueueDownload later copies cookies
        // from this same CookieManager into download requests.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Has to run before the first page loads so the document-start script is in place.
        installMediaCompatibilityPatch(webView)

        // Every download the page triggers goes to enqueueDownload. The content-length argument is
        // ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(
                downloadUrl = url,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Copies JavaScript console output, including the patch's own warnings, to logcat
                // with its source and line. The super result is returned, so default handling is
                // unchanged.
                consoleMessage?.message()?.let { message ->
                    Log.d(TAG, "JS ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} - $message")
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise. Either way handleWebPermissionRequest and the launcher run on the
                // main thread.
                runOnUiThread {
                    handleWebPermissionRequest(request)
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Only the stored reference is cleared. A permission dialog already on screen
                // stays, and its result then finds nothing pending and returns.
                if (request == pendingPermissionRequest) {
                    pendingPermissionRequest = null
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser still waiting gets null before being replaced, which keeps the
                // one-answer-per-callback rule.
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = filePathCallback

                // createIntent uses the page's accept types. GET_CONTENT for any openable file is
                // used only when the params are null.
                val intent = try {
                    fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                } catch (_: Exception) {
                    pendingFileChooserCallback = null
                    Toast.makeText(this@MainActivity, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show()
                    // Returning false tells WebView this client did not show a chooser.
                    return false
                }

                // launch throws ActivityNotFoundException when no app can handle the intent. The
                // stored callback then gets null and false is returned.
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    pendingFileChooserCallback?.onReceiveValue(null)
                    pendingFileChooserCallback = null
                    Toast.makeText(this@MainActivity, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show()
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Only http and https navigations stay in the WebView (handleUrl returns false for
                // them). Every other scheme is sent to other apps. A null request becomes an empty
                // string and takes that same non-http path.
                return handleUrl(request?.url?.toString().orEmpty())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Injection after load happens only when document-start scripts are unsupported.
                // Unlike the document-start path it runs on every finished page whatever its
                // origin, and the script's own patched flag stops double wrapping within one
                // document.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    injectFallbackMediaCompatibilityPatch(view)
                }
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // The WebView must not be used after its renderer is gone. It is destroyed here,
                // and recreate() builds a new activity with a new WebView.
                Log.e(TAG, "WebView render process gone. crashed=${detail?.didCrash() == true}")
                view?.stopLoading()
                view?.destroy()
                Toast.makeText(this@MainActivity, R.string.page_reloaded, Toast.LENGTH_SHORT).show()
                recreate()
                // true tells WebView the app handled the loss, so it does not end the app's
                // process.
                return true
            }
        }
    }

    private fun installMediaCompatibilityPatch(webView: WebView) {
        // The profile's numbers are written into the script text, so the injected code carries
        // this device's first fallback size.
        val script = buildMediaCompatibilityScript(mediaProfile)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The script runs before any page script, but only in frames whose origin matches
                // ALLOWED_ORIGIN. Pages on other origins get no patch on this path.
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    script,
                    setOf(ALLOWED_ORIGIN)
                )
                Log.d(TAG, "DocumentStart media compatibility patch enabled")
                return
            } catch (e: Exception) {
                // On an exception the failure is only logged and the method ends. onPageFinished
                // injects later only when the feature is reported unsupported.
                Log.w(TAG, "DocumentStart injection failed, fallback to page-finished injection", e)
            }
        }
    }

    private fun injectFallbackMediaCompatibilityPatch(webView: WebView?) {
        if (webView == null) return
        // evaluateJavascript runs after the page's own scripts, so only later lookups of
        // navigator.mediaDevices.getUserMedia reach the wrapper. If mediaDevices is missing, the
        // script polls every 100 ms up to 50 times.
        webView.evaluateJavascript(buildMediaCompatibilityScript(mediaProfile), null)
        Log.d(TAG, "Media compatibility patch injected after page finished")
    }

    private fun enqueueDownload(
        downloadUrl: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // A null or blank URL ends here with the generic failure toast before any system service
        // is touched.
        val normalizedUrl = downloadUrl?.trim().orEmpty()
        if (normalizedUrl.isEmpty()) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val downloadManager = getSystemService(DownloadManager::class.java)
        if (downloadManager == null) {
            Toast.makeText(this, R.string.download_manager_unavailable, Toast.LENGTH_SHORT).show()
            return
        }

        // Order matters. The file name is chosen first, the MIME type then depends on that name,
        // and the APK decision uses both. Example: a URL ending in /app.apk?x=1 gives the name
        // app.apk, the MIME type APK_MIME_TYPE and an APK result of true.
        val fileName = resolveDownloadFileName(normalizedUrl, contentDisposition, mimeType)
        val resolvedMimeType = resolveDownloadMimeType(normalizedUrl, fileName, mimeType)
        val isApkDownload = isApkDownload(fileName, resolvedMimeType)

        // The file goes to the public Downloads directory under the resolved name. The
        // notification stays visible after completion, and metered and roaming networks are
        // allowed.
        val request = DownloadManager.Request(Uri.parse(normalizedUrl))
            .setTitle(fileName)
            .setDescription(getString(R.string.download_in_progress))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setMimeType(resolvedMimeType)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // These headers copy the WebView session: its user agent, the cookies CookieManager holds
        // for this URL and the current page as Referer. A server that checks them sees the same
        // client as the page. Blank values are skipped.
        userAgent?.takeIf { it.isNotBlank() }?.let { request.addRequestHeader("User-Agent", it) }
        CookieManager.getInstance().getCookie(normalizedUrl)?.takeIf { it.isNotBlank() }?.let {
            request.addRequestHeader("Cookie", it)
        }
        webView.url?.takeIf { it.isNotBlank() }?.let { request.addRequestHeader("Referer", it) }

        try {
            // Any exception from enqueue, such as an unsupported URI, is caught below and shown as
            // a download failure.
            val downloadId = downloadManager.enqueue(request)
            if (isApkDownload) {
                // The id is tracked and persisted before the prompt, and the settings-screen flag
                // is reset so this new APK can open it again. promptApkInstallIfReady returns at
                // once unless the status is already successful. The broadcast or onResume then
                // finishes the job.
                trackedApkDownloadIds += downloadId
                installPermissionRequestShown = false
                persistTrackedApkDownloadIds()
                Toast.makeText(this, R.string.apk_download_started, Toast.LENGTH_SHORT).show()
                promptApkInstallIfReady(downloadId)
            } else {
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
                // Non-APK downloads are not tracked. The system downloads screen is opened
                // instead.
                openSystemDownloads()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue download: $normalizedUrl", e)
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun registerDownloadCompleteReceiver() {
        if (downloadCompleteReceiverRegistered) {
            return
        }
        // Registered as exported so the completion broadcast sent from outside the app process can
        // reach this receiver.
        ContextCompat.registerReceiver(
            this,
            downloadCompleteReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        downloadCompleteReceiverRegistered = true
    }

    private fun loadTrackedApkDownloadIds(): Set<Long> {
        // SharedPreferences has no set of longs, so ids are stored as strings. Entries that fail
        // to parse are dropped, and a missing key gives an empty set.
        return getSharedPreferences(DOWNLOAD_PREFS_NAME, MODE_PRIVATE)
            .getStringSet(PENDING_APK_DOWNLOAD_IDS_KEY, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()
    }

    private fun persistTrackedApkDownloadIds() {
        // A new set is built each time instead of changing the one returned by getStringSet.
        // apply() writes in the background.
        getSharedPreferences(DOWNLOAD_PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putStringSet(
                PENDING_APK_DOWNLOAD_IDS_KEY,
                trackedApkDownloadIds.map { it.toString() }.toSet()
            )
            .apply()
    }

    private fun resolveDownloadFileName(
        downloadUrl: String,
        contentDisposition: String?,
        mimeType: String?
    ): String {
        // A decoded last path segment wins when it contains a dot. For example, a path ending in
        // my%20file.pdf gives "my file.pdf". A dotted name in the URL means Content-Disposition is
        // never consulted.
        val urlFileName = Uri.parse(downloadUrl)
            .lastPathSegment
            ?.substringAfterLast('/')
            ?.let(Uri::decode)
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it.contains('.') }

        if (urlFileName != null) {
            return urlFileName
        }

        // Used when the path has no segment or the segment has no dot, as for a path ending in
        // /download?id=5. guessFileName then works from Content-Disposition and the MIME type.
        return URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
    }

    private fun resolveDownloadMimeType(
        downloadUrl: String,
        fileName: String,
        mimeType: String?
    ): String {
        // Parameters are removed, so "text/plain; charset=utf-8" becomes "text/plain". A blank
        // value becomes null.
        val normalizedMime = mimeType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
        // A URL path ending in .apk before the query makes the download an APK even when the
        // chosen file name does not end in .apk.
        val isApk = isApkDownload(fileName, normalizedMime) ||
            downloadUrl.substringBefore('?').endsWith(".apk", ignoreCase = true)

        // The first match wins: APK, then .exe and .json by extension, then the server's type. A
        // name-based guess comes last, and application/octet-stream when that guess is null.
        // Example: app.apk served as application/octet-stream becomes APK_MIME_TYPE.
        return when {
            isApk -> APK_MIME_TYPE
            fileName.endsWith(".exe", ignoreCase = true) -> EXE_MIME_TYPE
            fileName.endsWith(".json", ignoreCase = true) -> "application/json"
            normalizedMime != null -> normalizedMime
            else -> URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        }
    }

    private fun isApkDownload(fileName: String, mimeType: String?): Boolean {
        // Either signal is enough. A null MIME type compares as not equal.
        return fileName.endsWith(".apk", ignoreCase = true) ||
            mimeType.equals(APK_MIME_TYPE, ignoreCase = true)
    }

    private fun handleTrackedDownloadCompletion(downloadId: Long) {
        // Reached from the completion broadcast. Ids that were never tracked, including this app's
        // non-APK downloads, end here.
        if (downloadId !in trackedApkDownloadIds) {
            return
        }
        promptApkInstallIfReady(downloadId)
    }

    private fun promptPendingApkInstalls() {
        // Iterates over a copy because promptApkInstallIfReady removes ids from the set, and
        // removing during direct iteration would throw ConcurrentModificationException.
        trackedApkDownloadIds.toList().forEach(::promptApkInstallIfReady)
    }

    /**
     * Checks DownloadManager's status and then either leaves the id tracked for a later retry,
     * drops it, opens the install-permission settings or starts the installer. Pending, running
     * and paused downloads stay tracked and are checked again on the next broadcast or onResume.
     */
    private fun promptApkInstallIfReady(downloadId: Long) {
        if (downloadId !in trackedApkDownloadIds) {
            return
        }

        val downloadManager = getSystemService(DownloadManager::class.java) ?: return
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)) ?: return
        // use closes the cursor even on the early return below, because use is inline and closes
        // in a finally block.
        val isSuccessful = cursor.use {
            if (!it.moveToFirst()) {
                // No row means DownloadManager no longer knows this id, so tracking it would only
                // repeat the query on every resume.
                trackedApkDownloadIds.remove(downloadId)
                persistTrackedApkDownloadIds()
                return
            }

            when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> true
                DownloadManager.STATUS_FAILED -> {
                    trackedApkDownloadIds.remove(downloadId)
                    persistTrackedApkDownloadIds()
                    false
                }
                else -> false
            }
        }

        if (!isSuccessful) {
            return
        }

        // From API 26 the app has to be allowed to install unknown apps. The id stays tracked, so
        // the onResume after the user returns from settings tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            if (installPermissionRequestShown) {
                return
            }
            installPermissionRequestShown = true
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).apply {
                // NEW_TASK opens the settings screen in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            Toast.makeText(this, R.string.install_permission_required, Toast.LENGTH_LONG).show()
            return
        }

        // A null uri leaves the id tracked, so the next resume tries again.
        val apkUri = downloadManager.getUriForDownloadedFile(downloadId) ?: return
        try {
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content uri returned by DownloadManager.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
            // The id is untracked only after startActivity returns. An ActivityNotFoundException
            // keeps it, so every later resume tries again.
            trackedApkDownloadIds.remove(downloadId)
            persistTrackedApkDownloadIds()
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.install_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openSystemDownloads() {
        try {
            // If no app handles the downloads screen, a toast confirming the start is shown
            // instead.
            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleWebPermissionRequest(request: PermissionRequest) {
        // Requests are allowed only when scheme, host and port match ALLOWED_ORIGIN. Anything else
        // is denied without a dialog.
        if (!isAllowedPermissionOrigin(request.origin)) {
            Log.w(TAG, "Denied media permission request from ${request.origin}")
            request.deny()
            return
        }

        // Holds only the runtime permissions this request needs and the app does not hold yet.
        // Each one is added at most once.
        val runtimePermissions = mutableListOf<String>()

        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources &&
            !hasPermission(Manifest.permission.CAMERA)
        ) {
            runtimePermissions += Manifest.permission.CAMERA
        }

        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources &&
            !hasPermission(Manifest.permission.RECORD_AUDIO)
        ) {
            runtimePermissions += Manifest.permission.RECORD_AUDIO
        }

        // With nothing missing, the request is answered at once with the capture resources it
        // asked for.
        if (runtimePermissions.isEmpty()) {
            grantRequestedResources(request)
            return
        }

        // Only one request can wait at a time, so an older pending one is denied before this one
        // takes its place.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = request
        permissionLauncher.launch(runtimePermissions.distinct().toTypedArray())
    }

    private fun handleRuntimePermissionResult() {
        // Returns when there is nothing pending, for example after onPermissionRequestCanceled
        // cleared it.
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null

        // Grants the subset backed by a permission the app now holds. Example: a request for video
        // and audio where the user allows only the camera gets just RESOURCE_VIDEO_CAPTURE.
        // Resources other than camera and microphone are never granted.
        val grantableResources = request.resources.filter { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> hasPermission(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> hasPermission(Manifest.permission.RECORD_AUDIO)
                else -> false
            }
        }.toTypedArray()

        if (grantableResources.isNotEmpty()) {
            request.grant(grantableResources)
        } else {
            request.deny()
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun grantRequestedResources(request: PermissionRequest) {
        // Only video and audio capture are granted. A request made up only of other resources is
        // denied.
        val resources = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()

        if (resources.isNotEmpty()) {
            request.grant(resources)
        } else {
            request.deny()
        }
    }

    private fun isAllowedPermissionOrigin(origin: Uri?): Boolean {
        val allowed = Uri.parse(ALLOWED_ORIGIN)
        // Uri.port is -1 when no port is written, so the allowed port is -1. An origin that spells
        // out :443 therefore gives 443 and does not match. Host and scheme are compared without
        // regard to case, and a null origin fails.
        return origin != null &&
            origin.scheme.equals(allowed.scheme, ignoreCase = true) &&
            origin.host.equals(allowed.host, ignoreCase = true) &&
            origin.port == allowed.port
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun extractSelectedUris(resultCode: Int, data: Intent?): Array<Uri>? {
        // Any result other than RESULT_OK, cancel included, gives null.
        if (resultCode != Activity.RESULT_OK) {
            return null
        }

        val parsedUris = try {
            // parseResult is tried first. Any exception it throws counts as no result, so the
            // fallback below runs.
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        } catch (_: Exception) {
            null
        }

        if (!parsedUris.isNullOrEmpty()) {
            // Duplicates are removed by their string form, keeping the first occurrence.
            return parsedUris.distinctBy { it.toString() }.toTypedArray()
        }

        val uris = mutableListOf<Uri>()
        // Fallback path: the single data uri plus every ClipData item. Example: two files picked
        // with data null and two clip items give two uris.
        data?.data?.let(uris::add)

        val clipData = data?.clipData
        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index)?.uri?.let(uris::add)
            }
        }

        // An empty list becomes null, which WebView reads as no selection.
        return uris.takeIf { it.isNotEmpty() }
            ?.distinctBy { it.toString() }
            ?.toTypedArray()
    }

    private fun handleUrl(url: String): Boolean {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        }

        // Every other scheme returns true, whether an app opened it or not, so the WebView never
        // tries to load it itself.
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.unsupported_link, Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun chooseMediaProfile(): MediaProfile {
        val activityManager = getSystemService(ActivityManager::class.java)
        // A missing ActivityManager counts as not low-RAM with a memory class of 0.
        val lowRamDevice = activityManager?.isLowRamDevice == true
        val memoryClass = activityManager?.memoryClass ?: 0

        // Example: a memory class of 128 is within 1..192 and gives 960x540. 256 on a device that
        // is not low-RAM gives 1280x720. A memory class of 0 counts as not low, so only the
        // low-RAM flag can then pick the smaller profile. Both profiles use 8 fps.
        return if (lowRamDevice || memoryClass in 1..192) {
            MediaProfile(width = 960, height = 540, frameRate = 8)
        } else {
            MediaProfile(width = 1280, height = 720, frameRate = 8)
        }
    }

    // Wraps getUserMedia so failed captures are retried with smaller or split constraints.
    private fun buildMediaCompatibilityScript(profile: MediaProfile): String {
        // The original call is tried first. For video plus audio, separate video and audio streams
        // are tried next, then for each profile a combined call and a separate call with capped
        // constraints: 8 attempts with three profiles, 6 with two. Retries go on only after
        // NotReadableError, OverconstrainedError, AbortError or NotFoundError, and other errors
        // are rethrown at once. Capping example: width exact 1920 with profile 1280 gives
        // {ideal:1280,max:1280}. Audio fallbacks turn off echo cancellation, noise suppression and
        // gain control.
        return """
            (function() {
              function installPatch() {
                try {
                  var ua = navigator.userAgent || '';
                  var isAndroidWebView = /Android/i.test(ua) && (/\bwv\b/i.test(ua) || /Version\/[\d.]+/i.test(ua));
                  if (!isAndroidWebView) return true;
                  if (!navigator.mediaDevices || typeof navigator.mediaDevices.getUserMedia !== 'function') return false;
                  if (navigator.mediaDevices.__meltaVexMediaPatched) return true;

                  var PROFILE = { width: ${profile.width}, height: ${profile.height}, frameRate: ${profile.frameRate} };
                  var FALLBACK_PROFILES = [
                    PROFILE,
                    { width: 960, height: 540, frameRate: 8 },
                    { width: 640, height: 360, frameRate: 8 }
                  ].filter(function(profile, index, list) {
                    return list.findIndex(function(item) {
                      return item.width === profile.width &&
                             item.height === profile.height &&
                             item.frameRate === profile.frameRate;
                    }) === index;
                  });

                  var originalGetUserMedia = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);

                  function deepClone(value) {
                    if (value === undefined || value === null) return value;
                    try {
                      return JSON.parse(JSON.stringify(value));
                    } catch (e) {
                      return value;
                    }
                  }

                  function firstNumber(value) {
                    if (typeof value === 'number' && isFinite(value) && value > 0) return value;
                    if (!value || typeof value !== 'object') return null;
                    var keys = ['exact', 'ideal', 'max', 'min'];
                    for (var i = 0; i < keys.length; i++) {
                      var current = value[keys[i]];
                      if (typeof current === 'number' && isFinite(current) && current > 0) return current;
                    }
                    return null;
                  }

                  function buildNumericConstraint(source, fallback) {
                    var picked = firstNumber(source);
                    var capped = picked ? Math.min(picked, fallback) : fallback;
                    return { ideal: capped, max: capped };
                  }

                  function stopStream(stream) {
                    try {
                      if (stream && typeof stream.getTracks === 'function') {
                        stream.getTracks().forEach(function(track) {
                          try { track.stop(); } catch (e) {}
                        });
                      }
                    } catch (e) {}
                  }

                  function buildFallbackVideo(video, profile) {
                    if (!video) return false;
                    if (video === true) {
                      return {
                        facingMode: { ideal: 'environment' },
                        width: { ideal: profile.width, max: profile.width },
                        height: { ideal: profile.height, max: profile.height },
                        frameRate: { ideal: profile.frameRate, max: profile.frameRate }
                      };
                    }
                    if (typeof video !== 'object') return true;
                    var next = {};
                    if (video.deviceId) next.deviceId = deepClone(video.deviceId);
                    if (video.facingMode) {
                      next.facingMode = deepClone(video.facingMode);
                    } else {
                      next.facingMode = { ideal: 'environment' };
                    }
                    next.width = buildNumericConstraint(video.width, profile.width);
                    next.height = buildNumericConstraint(video.height, profile.height);
                    next.frameRate = buildNumericConstraint(video.frameRate, profile.frameRate);
                    return next;
                  }

                  function buildFallbackAudio(audio) {
                    if (!audio) return false;
                    if (audio === true) {
                      return {
                        echoCancellation: false,
                        noiseSuppression: false,
                        autoGainControl: false
                      };
                    }
                    if (typeof audio !== 'object') return true;
                    var next = {};
                    if (audio.deviceId) next.deviceId = deepClone(audio.deviceId);
                    next.echoCancellation = false;
                    next.noiseSuppression = false;
                    next.autoGainControl = false;
                    return next;
                  }

                  async function acquireSeparately(videoConstraints, audioConstraints) {
                    var videoStream = null;
                    var audioStream = null;
                    try {
                      if (videoConstraints) {
                        videoStream = await originalGetUserMedia({
                          video: videoConstraints,
                          audio: false
                        });
                      }
                      if (audioConstraints) {
                        audioStream = await originalGetUserMedia({
                          video: false,
                          audio: audioConstraints
                        });
                      }
                      var tracks = [];
                      if (videoStream) tracks = tracks.concat(videoStream.getVideoTracks());
                      if (audioStream) tracks = tracks.concat(audioStream.getAudioTracks());
                      if (!tracks.length) {
                        throw new DOMException('No media tracks available', 'NotFoundError');
                      }
                      return new MediaStream(tracks);
                    } catch (e) {
                      stopStream(videoStream);
                      stopStream(audioStream);
                      throw e;
                    }
                  }

                  navigator.mediaDevices.getUserMedia = async function(constraints) {
                    var wantsVideo = !!(constraints && constraints.video);
                    var wantsAudio = !!(constraints && constraints.audio);
                    if (!wantsVideo && !wantsAudio) {
                      return originalGetUserMedia(constraints);
                    }

                    var attempts = [];
                    attempts.push(function() {
                      return originalGetUserMedia(constraints);
                    });

                    if (wantsVideo && wantsAudio) {
                      attempts.push(function() {
                        return acquireSeparately(deepClone(constraints.video), deepClone(constraints.audio));
                      });
                      FALLBACK_PROFILES.forEach(function(profile) {
                        attempts.push(function() {
                          return originalGetUserMedia({
                            video: buildFallbackVideo(deepClone(constraints.video), profile),
                            audio: buildFallbackAudio(deepClone(constraints.audio))
                          });
                        });
                        attempts.push(function() {
                          return acquireSeparately(
                            buildFallbackVideo(deepClone(constraints.video), profile),
                            buildFallbackAudio(deepClone(constraints.audio))
                          );
                        });
                      });
                    } else if (wantsVideo) {
                      FALLBACK_PROFILES.forEach(function(profile) {
                        attempts.push(function() {
                          return originalGetUserMedia({
                            video: buildFallbackVideo(deepClone(constraints.video), profile),
                            audio: false
                          });
                        });
                      });
                    } else if (wantsAudio) {
                      attempts.push(function() {
                        return originalGetUserMedia({
                          video: false,
                          audio: buildFallbackAudio(deepClone(constraints.audio))
                        });
                      });
                    }

                    var lastError = null;
                    for (var i = 0; i < attempts.length; i++) {
                      try {
                        if (i > 0) {
                          console.warn('[AI-STORY APK] getUserMedia compatibility retry #' + (i + 1));
                        }
                        return await attempts[i]();
                      } catch (err) {
                        lastError = err;
                        var name = err && err.name ? err.name : '';
                        var message = err && err.message ? err.message : '';
                        console.warn('[AI-STORY APK] getUserMedia failed:', name, message);
                        if (name !== 'NotReadableError' &&
                            name !== 'OverconstrainedError' &&
                            name !== 'AbortError' &&
                            name !== 'NotFoundError') {
                          throw err;
                        }
                      }
                    }
                    throw lastError || new Error('getUserMedia failed');
                  };

                  navigator.mediaDevices.__meltaVexMediaPatched = true;
                  console.log('[AI-STORY APK] Android WebView media compatibility patch enabled');
                  return true;
                } catch (e) {
                  console.warn('[AI-STORY APK] media compatibility patch install failed', e);
                  return true;
                }
              }

              if (installPatch()) return;
              var count = 0;
              var timer = setInterval(function() {
                count += 1;
                if (installPatch() || count >= 50) {
                  clearInterval(timer);
                }
              }, 100);
            })();
        """.trimIndent()
    }

    companion object {
        private const val TAG = "AI-STORY"
        private const val HOME_URL = "https://www.webapp.example"
        /**
         * Used both as the origin rule for the document-start script and by
         * isAllowedPermissionOrigin, so the early patch and the media permission gate cover the
         * same scheme, host and port.
         */
        private const val ALLOWED_ORIGIN = "https://www.webapp.example"
        private const val DOWNLOAD_PREFS_NAME = "download_prefs"
        /**
         * The ids are stored as a string set under this key in DOWNLOAD_PREFS_NAME.
         */
        private const val PENDING_APK_DOWNLOAD_IDS_KEY = "pending_apk_download_ids"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val EXE_MIME_TYPE = "application/vnd.microsoft.portable-executable"
    }
}

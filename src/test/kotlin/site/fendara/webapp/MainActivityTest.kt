/*
 * Runs the portal screen in Robolectric and drives its WebView through the shadows of its
 * WebViewClient, WebChromeClient, download listener and JavaScript bridges. The areas covered are
 * start-up and recreation, back handling, link routing, download naming and typing, APK tracking
 * across restarts, install permission, background notifications, clipboard, media permissions, the
 * file chooser, popups and renderer crashes. Each test builds a fresh activity with start() and
 * checks the effects in several places: the shadow DownloadManager, started intents, toasts,
 * shared preferences, and the JavaScript last evaluated in the page. The shadow numbers downloads
 * from 0, so tests that need an APK at id 1 enqueue a filler request first.
 */
package site.fendara.webapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The start URL; relative download, bridge and popup paths in these tests resolve against it.
     */
    private val home = "https://www.learning-portal.example"
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Application-wide shadow, so getRequest(n) returns the n-th request enqueued by any code
     * during the test, fillers included.
     */
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun toast(id: Int) = app.getString(id)

    /**
     * A null result means the key was never written, while an empty set means the tracked APKs
     * were all installed or dropped.
     */
    private fun pendingApkIds() =
        app.getSharedPreferences("download_prefs", Context.MODE_PRIVATE).getStringSet("pending_apk_download_ids", null)

    /** Starts an APK download from the page; real download ids start at 1, the shadow's at 0. */
    private fun startApkDownload(activity: MainActivity): DownloadManager.Request {
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("$home/other.bin")))
        activity.webView().callBridge("AndroidAppUpdate", "downloadApk", "/downloads/ai-story-1.9.apk")
        // The bridge call posts its work to the main looper, so the request exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        return downloads.getRequest(1)
    }

    /**
     * Each call consumes one started intent, so two calls in a row return two different intents.
     */
    private fun lastStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun opensPortalWithBridgesAndKeepsStateOnRecreate() {
        val controller = start()
        val webView = controller.get().webView()
        val web = shadowOf(webView)
        assertEquals(home, web.lastLoadedUrl)
        // Both JavaScript and DOM storage must be on.
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        listOf("AiStoryNativeDownloads", "AndroidAppUpdate", "AiStoryNativeClipboard")
            .forEach { assertNotNull(it, web.getJavascriptInterface(it)) }

        web.webViewClient.onPageFinished(webView, home)
        // Finishing a page injects a script that replaces getUserMedia in the page.
        assertTrue(web.lastEvaluatedJavascript.contains("navigator.mediaDevices.getUserMedia = async function"))
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        // Console messages are logged under the AI-STORY tag in the form source:line - message.
        assertTrue(ShadowLog.getLogsForTag("AI-STORY").any { it.msg == "JS app.js:7 - hello" })

        web.pushEntryToHistory("$home/lessons/3")
        // The pushed history entry must survive recreate, so the URL checked afterwards comes from
        // restored WebView state.
        controller.recreate()
        assertEquals("$home/lessons/3", controller.get().webView().url)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = start().get()
        val web = shadowOf(activity.webView())
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history available, back calls goBack exactly once and keeps the activity; without
        // it, the next press finishes the activity.
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayOpenInAppsOrDownload() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // Returning false for a same-site page lets the WebView load it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$home/lessons/3")))

        // A tel: link is handled by the app and sent out as an ACTION_VIEW intent carrying the
        // same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")))
        val dial = lastStarted()
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:10086", dial.dataString)

        // A path ending in a file name with an executable extension counts as a download even with
        // a query string, and becomes request 0.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cdn.example/tools/setup.exe?v=2")))
        assertEquals("https://cdn.example/tools/setup.exe?v=2", shadowOf(downloads.getRequest(0)).uri.toString())

        // From here on, intents with no matching activity fail, so the unknown scheme is consumed
        // and reported by toast instead of crashing.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/chat")))
        assertEquals(toast(R.string.unsupported_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadListenerEnqueuesResolvedRequestAndEmptyUrlFails() {
        val activity = start().get()
        val web = shadowOf(activity.webView())
        // A relative URL with a parameterised type: the request should get the absolute URL, the
        // last path segment as title, the bare type, the given User-Agent and the home page as
        // Referer.
        web.downloadListener.onDownloadStart("/files/report.pdf", "UA/1", null, "application/pdf; charset=binary", 10)
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(downloads.getRequest(0))
        assertEquals("$home/files/report.pdf", request.uri.toString())
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals(home, headers["Referer"])
        assertEquals(toast(R.string.download_started), ShadowToast.getTextOfLatestToast())
        // The started message also reaches the page, as a quoted JavaScript string.
        assertTrue(web.lastEvaluatedJavascript.contains("\"${toast(R.string.download_started)}\""))
        // A PDF is not an APK, so the tracking key is never written.
        assertNull(pendingApkIds())

        // A blank URL is rejected before enqueueing, so the failure toast appears and the request
        // count stays at 1.
        web.downloadListener.onDownloadStart("  ", null, null, null, 0)
        assertEquals(toast(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun downloadNamesAndTypesFollowTheUrlThenTheHeaders() {
        val web = shadowOf(start().get().webView())
        // A protocol-relative URL gains https, and with no file name in its path the title comes
        // from the Content-Disposition filename.
        web.downloadListener.onDownloadStart("//cdn.example/export?id=3", null, "attachment; filename=\"notes.txt\"", "text/plain", 0)
        web.downloadListener.onDownloadStart("$home/setup.exe", null, null, "application/octet-stream", 0)
        web.downloadListener.onDownloadStart("$home/data/list.json", null, null, "text/plain", 0)
        // The query is ignored when naming, so the title is app.apk, and the .apk extension
        // overrides the generic octet-stream type.
        web.downloadListener.onDownloadStart("$home/get/app.apk?sig=1", null, null, "application/octet-stream", 0)

        val requests = (0L..3L).map { shadowOf(downloads.getRequest(it)) }
        assertEquals("https://cdn.example/export?id=3", requests[0].uri.toString())
        assertEquals(listOf("notes.txt", "setup.exe", "list.json", "app.apk"), requests.map { it.title.toString() })
        assertEquals(
            listOf("text/plain", "application/vnd.microsoft.portable-executable", "application/json", "application/vnd.android.package-archive"),
            requests.map { it.mimeType.toString() }
        )
        // Only the fourth request, id 3, is an APK, so it is the only tracked id.
        assertEquals(setOf("3"), pendingApkIds())
    }

    @Test
    fun apkDownloadIsTrackedAcrossRestartShowsProgressAndOpensInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val first = start()
        val request = startApkDownload(first.get())
        assertEquals("$home/downloads/ai-story-1.9.apk", shadowOf(request).uri.toString())
        assertEquals(setOf("1"), pendingApkIds())
        assertEquals(toast(R.string.apk_download_started), ShadowToast.getTextOfLatestToast())
        // Destroying the first activity leaves id 1 in preferences, so the next activity picks it
        // up.
        first.pause().stop().destroy()

        val activity = start().get()
        // The new activity polls its tracked downloads: 40 of 80 bytes gives 50, which appears in
        // the page script after 1.5 s of looper time.
        shadowOf(request).apply { status = DownloadManager.STATUS_RUNNING; bytesSoFar = 40; totalSize = 80 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("var progress = 50;"))

        // Once the download succeeds, the next poll starts the installer for the content URI of id
        // 1 and removes the id, leaving an empty set.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        val install = lastStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://downloads/all_downloads/1", install.dataString)
        assertEquals(emptySet<String>(), pendingApkIds())

        // downloadApk called from a page on another site is ignored, so the count stays at 2: the
        // filler plus the first APK.
        activity.webView().loadUrl("https://other.example/page")
        activity.webView().callBridge("AndroidAppUpdate", "downloadApk", "https://other.example/x.apk")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun installWaitsForUnknownSourcesThenTheCardButtonContinues() {
        // Without permission to install packages, a finished APK opens the unknown-sources setting
        // for the app's own package instead of the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = start().get()
        val request = startApkDownload(activity)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        val settings = lastStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:site.meltavex.webapp", settings.dataString)
        assertEquals(toast(R.string.install_permission_required), ShadowToast.getTextOfLatestToast())
        // The permission message is both toasted and passed to the page.
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("\"${toast(R.string.install_permission_required)}\""))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // After permission is granted, the page's install button calls installApk with the id as a
        // string, which opens the installer for id 1.
        activity.webView().callBridge("AiStoryNativeDownloads", "installApk", "1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("content://downloads/all_downloads/1", lastStarted().dataString)
    }

    @Test
    fun apkReadyInBackgroundPostsNotificationWhoseIntentInstalls() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = start()
        val request = startApkDownload(controller.get())
        // Pausing puts the activity in the background, so the completion below must be reported by
        // notification rather than by starting the installer.
        controller.pause()
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // The system's completion broadcast for id 1, which the test sends by hand.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedActivity())

        // The notification posted under id 1.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(toast(R.string.apk_download_complete), notification.extras.getString("android.title"))
        val tapped = shadowOf(notification.contentIntent).savedIntent
        assertEquals(1L, tapped.getLongExtra("download_id", -1))
        // Tapping is simulated by delivering the notification's saved intent with its download_id
        // extra, which starts the installer.
        controller.newIntent(tapped)
        assertEquals("content://downloads/all_downloads/1", lastStarted().dataString)
    }

    @Test
    fun failedApkDownloadIsDropped() {
        val activity = start().get()
        val request = startApkDownload(activity)
        // A failed download is removed from tracking and the page receives the failure text.
        shadowOf(request).status = DownloadManager.STATUS_FAILED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(emptySet<String>(), pendingApkIds())
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("\"${toast(R.string.download_failed)}\""))
    }

    @Test
    fun clipboardBridgeCopiesNonBlankText() {
        val activity = start().get()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Blank text is not copied, so the clipboard stays without a primary clip.
        activity.webView().callBridge("AiStoryNativeClipboard", "copyText", "   ")
        assertFalse(clipboard.hasPrimaryClip())
        activity.webView().callBridge("AiStoryNativeClipboard", "copyText", "邀请码 123")
        assertEquals("邀请码 123", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun mediaIsGrantedToThePortalWhenTheAppHoldsCameraAndMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val chrome = shadowOf(start().get().webView()).webChromeClient
        // Only the camera and microphone resources are granted, in request order; the unknown
        // "other" resource is left out.
        val request = MediaRequest(home, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, "other")
        chrome.onPermissionRequest(request)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), request.granted)

        val other = MediaRequest("https://other.example/", RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(other)
        // A request from another origin is denied and grant is never called.
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun mediaPermissionsAreAskedForThenGrantedInPartOrDenied() {
        val activity = start().get()
        val chrome = shadowOf(activity.webView()).webChromeClient

        val partly = MediaRequest(home, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        // The app holds neither permission yet, so both are requested together.
        chrome.onPermissionRequest(partly)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result grants only the camera, so the page request is granted video capture alone.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE), partly.granted)

        val denied = MediaRequest(home, RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(denied)
        val again = shadowOf(activity).lastRequestedPermission
        // Refusing the only requested permission denies the page request and shows the permission
        // toast.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(-1))
        assertTrue(denied.denied)
        assertEquals(toast(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Records whether the callback ran at all, since a null value alone cannot tell a cancel from
     * a callback that never fired.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        var called = false
        var value: List<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { called = true; this.value = value?.toList() }
    }

    @Test
    fun fileChooserReturnsPickedFilesToThePage() {
        val activity = start().get()
        val picked = Picked()
        // Returning true means the chooser intent was started for a result.
        assertTrue(shadowOf(activity.webView()).webChromeClient.onShowFileChooser(activity.webView(), picked, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)

        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // The result carries a in its data and a, b in its clip data; the expected list [a, b]
        // shows that clip items are read and a is not added twice.
        val result = Intent().setData(a).apply {
            clipData = android.content.ClipData.newRawUri("", a).apply { addItem(android.content.ClipData.Item(b)) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result)
        assertEquals(listOf(a, b), picked.value)
    }

    @Test
    fun fileChooserCancelOrMissingChooserSendsNull() {
        val activity = start().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val cancelled = Picked()
        chrome.onShowFileChooser(activity.webView(), cancelled, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick must still call back, with null.
        assertTrue(cancelled.called && cancelled.value == null)

        // With no activity to handle the chooser intent, onShowFileChooser returns false, answers
        // null at once and toasts.
        shadowOf(app).checkActivities(true)
        val unavailable = Picked()
        assertFalse(chrome.onShowFileChooser(activity.webView(), unavailable, null))
        assertTrue(unavailable.called && unavailable.value == null)
        assertEquals(toast(R.string.file_chooser_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupNavigationGoesToTheMainWebViewAndItsDownloadsAreEnqueued() {
        val activity = start().get()
        val webView = activity.webView()
        val transport = webView.WebViewTransport()
        // onCreateWindow must fill the transport with a popup WebView and return true; the message
        // is sent to a main-looper handler.
        val created = shadowOf(webView).webChromeClient.onCreateWindow(
            webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        )
        assertTrue(created)
        val popup: WebView = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        assertTrue(popupClient is PopupWebViewClient)

        // A relative link in the popup is resolved against home and loaded in the main WebView,
        // not in the popup.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("/stories/7")))
        assertEquals("$home/stories/7", shadowOf(webView).lastLoadedUrl)
        // A .zip link in the popup is downloaded rather than loaded.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("$home/files/book.zip")))
        assertEquals("$home/files/book.zip", shadowOf(downloads.getRequest(0)).uri.toString())
        // The popup's own download listener also resolves relative URLs against home and enqueues
        // them as request 1.
        shadowOf(popup).downloadListener.onDownloadStart("/files/map.pdf", null, null, "application/pdf", 0)
        assertEquals("$home/files/map.pdf", shadowOf(downloads.getRequest(1)).uri.toString())
    }

    @Test
    fun rendererCrashToastsAndRecreatesTheScreen() {
        val controller = start()
        val crashed = controller.get()
        shadowOf(crashed.webView()).pushEntryToHistory("$home/lessons/3")
        // Returning true reports the crash as handled; the screen is then recreated after idling,
        // and the history entry is restored.
        assertTrue(shadowOf(crashed.webView()).webViewClient.onRenderProcessGone(crashed.webView(), null))
        assertEquals(toast(R.string.page_reloaded), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get() !== crashed)
        assertEquals("$home/lessons/3", controller.get().webView().url)
    }
}

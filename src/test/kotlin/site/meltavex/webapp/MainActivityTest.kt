/*
 * Runs a second main screen with its own home page and simpler behaviour, using the request,
 * MediaRequest and webView helpers from the portal package. The areas covered are back handling,
 * link routing, downloads that open the system downloads list, APKs installed on completion or on
 * resume, media limited to the screen's own origin, a single-file chooser, and renderer crash
 * recovery. As in the portal tests, the shadow DownloadManager numbers requests from 0, so a
 * filler request puts the first APK at id 1.
 */
package site.meltavex.webapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import site.fendara.webapp.MediaRequest
import site.fendara.webapp.request
import site.fendara.webapp.webView

/** The other version's screen (jobs 12 to 17). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The start URL; origin checks in the media test compare against it.
     */
    private val home = "https://www.webapp.example"
    private val app: Application = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun lastStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun opensItsHomePageAndBackGoesBackElseCloses() {
        val activity = start().get()
        val web = shadowOf(activity.webView())
        assertEquals(home, web.lastLoadedUrl)
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayOrOpenTheMatchingApp() {
        val webView = start().get().webView()
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$home/courses")))
        // A mailto link is handled by the app and opened in the matching app with its URI
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:teacher@webapp.example")))
        assertEquals("mailto:teacher@webapp.example", lastStarted().dataString)

        // Intents with no matching activity now fail, so the unknown scheme ends in the
        // unsupported-link toast.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/chat")))
        assertEquals(app.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOpensTheSystemDownloadsAndEmptyUrlFails() {
        val web = shadowOf(start().get().webView())
        web.downloadListener.onDownloadStart("$home/files/plan.pdf", "UA/1", null, "application/pdf", 0)
        assertEquals("$home/files/plan.pdf", shadowOf(downloads.getRequest(0)).uri.toString())
        // Unlike the portal screen, a started download also opens the system downloads list.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, lastStarted().action)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // An empty URL enqueues nothing, so the count stays at 1.
        web.downloadListener.onDownloadStart("", null, null, null, 0)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun apkOpensTheInstallerWhenTheDownloadCompletesOrOnResume() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = start()
        val web = shadowOf(controller.get().webView())
        // The filler takes id 0, so the two APKs get ids 1 and 2; nothing starts until a download
        // completes.
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("$home/other.bin")))
        web.downloadListener.onDownloadStart("$home/app/v2.apk", null, null, null, 0)
        web.downloadListener.onDownloadStart("$home/app/v3.apk", null, null, null, 0)
        assertNull(shadowOf(app).peekNextStartedActivity())

        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_SUCCESSFUL
        // Completion of id 1 without install permission leads to the unknown-sources setting
        // instead of the installer.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStarted().action)
        // A resume while permission is still missing starts nothing.
        controller.pause().resume()
        assertNull(shadowOf(app).peekNextStartedActivity())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(downloads.getRequest(2)).status = DownloadManager.STATUS_SUCCESSFUL
        // After permission is granted and id 2 completes, one resume installs both 1 and 2, so id
        // 1 stayed pending after the settings detour; the order is not fixed, so the URIs are
        // compared as a set.
        controller.pause().resume()
        val installs = listOf(lastStarted(), lastStarted())
        assertEquals(setOf("content://downloads/all_downloads/1", "content://downloads/all_downloads/2"), installs.map { it.dataString }.toSet())
        assertEquals("application/vnd.android.package-archive", installs[0].type)
    }

    @Test
    fun mediaIsGrantedOnlyToItsOwnOrigin() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chrome = shadowOf(start().get().webView()).webChromeClient
        // An origin with a trailing slash still matches the home page.
        val own = MediaRequest("$home/", RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(own)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE), own.granted)

        // The portal's origin is foreign here and is denied.
        val other = MediaRequest("https://www.learning-portal.example", RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun fileChooserReturnsThePickedFileOrNullOnCancel() {
        val activity = start().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        // Starts non-null so that the later assertNull proves the cancel delivered null.
        var received: List<Uri>? = emptyList()
        val callback = ValueCallback<Array<Uri>> { received = it?.toList() }
        val picked = Uri.parse("content://media/7")

        chrome.onShowFileChooser(activity.webView(), callback, null)
        // A result with only data gives a one-element list.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received)

        chrome.onShowFileChooser(activity.webView(), callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun rendererCrashToastsAndRecreatesTheScreen() {
        val controller = start()
        val crashed = controller.get()
        // Returning true reports the crash as handled; after idling, the controller holds a new
        // activity.
        assertTrue(shadowOf(crashed.webView()).webViewClient.onRenderProcessGone(crashed.webView(), null))
        assertEquals(app.getString(R.string.page_reloaded), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get() !== crashed)
    }
}

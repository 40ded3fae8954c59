/*
 * Runs the main screen's update check against the UpdateStub server process. The companion starts
 * that process once for the class, pointing it at a shared release file. Each test rewrites the
 * file through publish before anything else. startAndCheck then builds the activity, advances the
 * main looper past the delayed start-up check, and polls through awaitMain until a dialog, log
 * line or toast shows the result. The tests then read the latest dialog's title, message and
 * buttons, click them, and check the download that gets enqueued and the ids kept in shared
 * preferences.
 */
package site.fendara.webapp

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The update check (job 6) against stubs/UpdateServer.java, whose release data each test publishes. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    companion object {
        /**
         * Every test shares this file and the stub receives only its path, so publish overwrites
         * it whole and the stub serves whatever was written last.
         */
        private val releases = File("target/test-releases.properties")
        private const val APK_URL = "https://www.learning-portal.example/downloads/ai-story-1.9.apk"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The file is emptied before the stub starts, so the class begins with no release
            // data; UpdateStub.start returns at once if a process is still alive.
            releases.writeText("")
            UpdateStub.start(releases)
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = UpdateStub.stop()
    }

    /**
     * The version name comes from the code: latest = 10 gives 1.9 and latest = 11 gives 1.10,
     * which is what the message assertions expect. Every key carries the channel prefix, so
     * publishing under another channel leaves class_ai with no entries at all.
     */
    private fun publish(latest: Int, minSupported: Int = 0, channel: String = "class_ai") = releases.writeText(
        """
        $channel.appName=AI STORY
        $channel.latestVersionCode=$latest
        $channel.latestVersionName=1.${latest - 1}
        $channel.minSupportedVersionCode=$minSupported
        $channel.apkUrl=$APK_URL
        $channel.releaseNotes.1=新增课堂故事朗读
        $channel.releaseNotes.2=修复下载进度显示
        """.trimIndent()
    )

    /** Starts the main screen and lets its start-up check (2.5 s after start) run until [done]. */
    private fun startAndCheck(done: () -> Boolean = { ShadowDialog.getLatestDialog() != null }): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() only schedules the check; 2.5 s of looper time lets it fire, and the reply,
        // which arrives from another thread, is then awaited by polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue("the update check did not finish", awaitMain(done = done))
        return activity
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! makes the test fail with an exception when the dialog has no view with that id.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun startupCheckShowsTheDialogWithBulletedReleaseNotes() {
        // minSupported 8 leaves the update optional, so the later button stays, unlike the forced
        // case where minSupported equals latest.
        publish(latest = 10, minSupported = 8)
        startAndCheck()
        val dialog = latestDialog()
        assertEquals("发现新版本", dialog.text(androidx.appcompat.R.id.alertTitle))
        // The expected message is built from the app name, the version name, each release note as
        // a dash bullet in key order, and the closing question, with blank lines between the
        // parts.
        assertEquals(
            "发现 AI STORY 新版本 1.9。\n\n更新内容:\n- 新增课堂故事朗读\n- 修复下载进度显示\n\n是否现在下载更新包？",
            dialog.text(android.R.id.message)
        )
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun laterKeepsTheNextAutomaticCheckQuietForThatVersionOnly() {
        publish(latest = 10)
        startAndCheck()
        val dismissed = latestDialog()
        dismissed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The dismissal is posted to the main looper, so it must be idled before isShowing is
        // false.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dismissed.isShowing)

        // The second start shows no new dialog, so the wait is on the skip log for version 10
        // instead; assertSame then proves the latest dialog is still the dismissed one.
        startAndCheck { ShadowLog.getLogsForTag("AI-STORY").any { it.msg.startsWith("AppUpdate dialog skipped: dismissed recently version=10") } }
        assertSame(dismissed, ShadowDialog.getLatestDialog())

        publish(latest = 11)
        // The dismissal covered only version 10, so publishing 11 must bring a different dialog
        // object.
        startAndCheck { ShadowDialog.getLatestDialog() !== dismissed }
        assertTrue(latestDialog().text(android.R.id.message).startsWith("发现 AI STORY 新版本 1.10。"))
    }

    @Test
    fun forcedUpdateCannotBeCancelledAndKeepsItsDialogAfterUpdateNow() {
        publish(latest = 10, minSupported = 10)
        startAndCheck()
        val dialog = latestDialog()
        assertEquals("必须更新后才能继续使用", dialog.text(androidx.appcompat.R.id.alertTitle))
        // A forced update hides the later button, and the back press below leaves the dialog
        // showing.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        val updateNow = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        updateNow.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Even after update now, the forced dialog stays open with its button relabelled and
        // disabled, so no second download can be started and the dialog cannot be left.
        assertTrue(dialog.isShowing)
        assertEquals("已开始下载", updateNow.text)
        assertFalse(updateNow.isEnabled)
    }

    @Test
    fun updateNowEnqueuesTheApkUrlAsATrackedDownload() {
        publish(latest = 10)
        val activity = startAndCheck()
        val dialog = latestDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // For an optional update the dialog closes once the download has been enqueued.
        assertFalse(dialog.isShowing)

        val downloads = shadowOf(activity.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(APK_URL, shadowOf(downloads.getRequest(0)).uri.toString())
        val tracked = RuntimeEnvironment.getApplication().getSharedPreferences("download_prefs", Context.MODE_PRIVATE)
            .getStringSet("pending_apk_download_ids", null)
        // The shadow DownloadManager numbers requests from 0, so the single APK download is
        // tracked as the string "0".
        assertEquals(setOf("0"), tracked)
    }

    @Test
    fun manualCheckToastsLatestOrFailed() {
        publish(latest = 9)
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        // The manual check goes through the page bridge and reports by toast instead of a dialog
        // when nothing is newer.
        webView.callBridge("AndroidAppUpdate", "checkForUpdate", "1")
        assertTrue(awaitMain { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())

        // Only another channel is published, so the stub has nothing for class_ai; the test
        // expects a 404 that is both logged and toasted as a failure.
        publish(latest = 10, channel = "class_other")
        webView.callBridge("AndroidAppUpdate", "checkForUpdate", "1")
        assertTrue(awaitMain { ShadowToast.getTextOfLatestToast() == "检查更新失败" })
        assertTrue(ShadowLog.getLogsForTag("AI-STORY").any { it.msg == "AppUpdate request failed code=404" })
    }
}

package site.fendara.webapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command, left out of the test run (its name matches no test pattern):
 * mvn -q test -Dtest=StartScreen -Dscreen=CLASS starts that screen in Robolectric as Android would,
 * with the update stub serving stubs/releases.properties, lets its start-up work run and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        UpdateStub.start(File("stubs/releases.properties"))
        try {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(System.getProperty("screen", MainActivity::class.java.name)) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
            if (activity is MainActivity) {
                awaitMain {
                    ShadowDialog.getLatestDialog() != null ||
                        ShadowLog.getLogsForTag("AI-STORY").any { it.msg.startsWith("AppUpdate") && "failed" in it.msg }
                }
            }
            println("${screen.name} shows the WebView at ${shadowOf(activity.webView()).lastLoadedUrl}")
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return
            println("Dialog: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            println(dialog.findViewById<TextView>(android.R.id.message)?.text)
            val buttons = listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)
                .map { dialog.getButton(it) }
                .filter { it.visibility == View.VISIBLE }
            println("Buttons: ${buttons.joinToString(" | ") { it.text }}")
        } finally {
            UpdateStub.stop()
        }
    }
}

/*
 * Helpers shared by the test classes: lookup of the screen's WebView, fake page and permission
 * requests that record their outcome, a reflective caller for the JavaScript bridges, a polling
 * loop for the main looper, and control of the external update server process. awaitMain and
 * UpdateStub both poll with sleeps and deadlines because the work they wait for happens outside
 * the main looper.
 */
package site.fendara.webapp

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.net.Socket
import org.robolectric.Shadows.shadowOf

// Helpers shared by both screens' tests and StartScreen.

fun Activity.webView(): WebView = findViewById(R.id.webView)

/**
 * Always a main-frame GET with a gesture and no headers, so only the URL differs between calls.
 */
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * grant and deny only record the screen's decision; granted stays null unless grant was called,
 * and denied stays false unless deny was.
 */
class MediaRequest(private val origin: String, private vararg val requested: String) : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources(): Array<String> = arrayOf(*requested)
    override fun grant(resources: Array<String>) { granted = resources.toList() }
    override fun deny() { denied = true }
}

/** Calls a method of the JavaScript interface the page sees under [name]. */
fun WebView.callBridge(name: String, method: String, argument: String?) {
    val bridge = shadowOf(this).getJavascriptInterface(name)
    // The method is looked up with a single String parameter, so only one-string bridge methods
    // can be called, and isAccessible makes it reachable whatever its visibility.
    bridge.javaClass.getDeclaredMethod(method, String::class.java)
        .apply { isAccessible = true }
        .invoke(bridge, argument)
}

/** Runs the main looper's due tasks until [done] or the time runs out (work of other threads posts to it). */
fun awaitMain(timeoutMillis: Long = 15_000, done: () -> Boolean): Boolean {
    // With the defaults of 15 s and 50 ms sleeps, done is checked roughly 300 times; the looper is
    // idled before each check so freshly posted results are seen.
    val deadline = System.nanoTime() + timeoutMillis * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.nanoTime() > deadline) return false
        Thread.sleep(50)
    }
}

/** Runs stubs/UpdateServer.java on 127.0.0.1:443 with the given release data; its output goes to target/update-stub.log. */
object UpdateStub {
    private var process: Process? = null

    fun start(releases: File) {
        // A second start while the process is alive does nothing, so the first release file stays
        // in use.
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/UpdateServer.java", releases.path, System.getProperty("stub.keystore"))
            .redirectErrorStream(true).redirectOutput(File("target/update-stub.log")).start()
        process = server
        // The wait lasts up to 60 s for port 443 to accept a connection, and fails early with the
        // exit code if the process dies.
        val deadline = System.nanoTime() + 60_000_000_000
        while (true) {
            check(server.isAlive) { "update stub exited with ${server.exitValue()}: see target/update-stub.log" }
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            check(System.nanoTime() < deadline) { "update stub did not start" }
            Thread.sleep(100)
        }
    }

    fun stop() {
        // destroy is followed by waitFor so the port is free before any later start.
        process?.destroy()
        process?.waitFor()
        process = null
    }
}

/*
 * Base class for the Robolectric tests. Before each test it starts the Python server under stubs/
 * on a free port and points ApiClient at it, and after each test it stops that process. Its
 * helpers run the main looper while real network replies come in, launch activities, read started
 * intents and toasts, answer file pickers, and call the server over HTTP for its debug endpoints.
 */
package com.example.GaberApp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.models.Nasabah
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import java.io.File
import java.net.URL

/** Every test runs against a fresh stand-in server from stubs/ on 127.0.0.1, with its seed data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    private var server: Process? = null
    var port = 0
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = startServer(emptyList())

    /** Starts the server again on the seed data as changed by edit (a case the seed lacks). */
    fun restartServer(edit: (JSONObject) -> Unit) {
        stopServer()
        // stubs/data.json is a path relative to the working directory.
        val data = JSONObject(File("stubs/data.json").readText()).also(edit)
        // The changed data goes to a temp file that is removed at JVM exit, and the file is passed
        // with --data.
        val file = File.createTempFile("data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        startServer(listOf("--data", file.path))
    }

    private fun startServer(args: List<String>) {
        // Port 0 lets the server choose a free port; its stderr is discarded, so it is never read.
        val process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        server = process
        // The server's first stdout line must be "PORT n". This blocks until that line arrives,
        // and any other first line fails in toInt.
        port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
        // ApiClient's URLs are set on every start, so a server restarted on a new port serves all
        // later calls.
        ApiClient.baseUrl = "http://127.0.0.1:$port/api/"
        ApiClient.goldPriceUrl = "http://127.0.0.1:$port/harga_emas_cache.txt"
    }

    @After
    fun stopServer() {
        server?.destroy()
    }

    /** Runs the main looper, letting network answers arrive, until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // idle runs every queued main-looper task, including callbacks posted by network
            // replies; the sleep gives the network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        // A last check after the deadline makes the failure message name what was being awaited.
        assertTrue("timed out waiting for $what", condition())
    }

    /**
     * Like waitFor with no condition: it runs the looper for a fixed time, for checks that
     * something did not happen.
     */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    fun loginAs(cif: String = "CIF001", nama: String = "Budi Santoso") {
        // Saves a session directly, as a login reply would, without making a request.
        SharedPrefHelper.saveLoginSession(context, Nasabah("nasabah", nama, cif, "budi", "budi@contoh.example",
            "081234567890", "1234567890", "3201010101010001", "Jl. Merdeka 1", "pria", "BCA", null, null))
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T {
        val i = intent ?: Intent(context, T::class.java)
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /** The component started next by this activity, or null. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Answers the file picker that the activity opened last with a small file (or the uri given), as a user would. */
    fun pickFile(activity: Activity, uri: Uri? = null) {
        // Takes the last request started for a result; it fails if the activity started none.
        val request = shadowOf(activity).nextStartedActivityForResult
        val file = File.createTempFile("bukti", ".jpg").apply { writeText("bukti transfer"); deleteOnExit() }
        // The result goes back through the activity's own result handling with RESULT_OK and the
        // file uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri ?: Uri.fromFile(file)))
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun get(path: String): String = URL("http://127.0.0.1:$port/api/$path").readText()

    fun post(path: String, form: String): String {
        val connection = URL("http://127.0.0.1:$port/api/$path").openConnection() as java.net.HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }

    /** The texts of every visible TextView under the view, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        // A hidden parent hides its whole subtree, and blank texts are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

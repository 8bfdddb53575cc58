/*
 * Serves canned responses from a MockWebServer and runs ManifestActivity under Robolectric. answer
 * and png register responses by path, and dispatch records each request and serves its answer.
 * launch points the app's manifest_url setting at the server and waits for the manifest to load.
 * pump advances the main looper until a condition holds.
 */
package com.norvario.core

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norvario.core.manifest.ManifestActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a user opens it, on a local content server: set each path's answer with
 * answer(), "{{base}}" in a body stands for the server's address.
 */
class TestApp : Dispatcher() {
    val server = MockWebServer()
    /**
     * A concurrent map, since dispatch runs on the server's threads while tests add answers.
     */
    private val answers = ConcurrentHashMap<String, MockResponse>()
    /**
     * Guarded by synchronized on itself in both dispatch and requestsTo.
     */
    val requests = mutableListOf<RecordedRequest>()

    init {
        server.dispatcher = this
        // Started in the constructor, so base is valid as soon as the object exists.
        server.start()
    }

    val base: String get() = server.url("/").toString()

    fun answer(path: String, body: String, code: Int = 200): TestApp {
        // Keys have no leading slash, to match how dispatch trims the request path. A later answer
        // for the same path replaces the earlier one.
        answers[path] = MockResponse().setResponseCode(code).setBody(body.replace("{{base}}", base))
        return this
    }

    /** Answers path with a small PNG image. */
    fun png(path: String): TestApp {
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        answers[path] = MockResponse().setBody(Buffer().write(image.toByteArray()))
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        synchronized(requests) { requests.add(request) }
        // Paths with no answer get a 404 with an empty JSON object.
        return answers[request.path!!.trimStart('/')] ?: MockResponse().setResponseCode(404).setBody("{}")
    }

    fun requestsTo(path: String) = synchronized(requests) { requests.filter { it.path!!.trimStart('/') == path } }

    /** Points the manifest_url setting at this server's manifest.json and starts ManifestActivity. */
    fun launch(manifest: String): ManifestActivity {
        answer("manifest.json", manifest)
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("manifest_url", base + "manifest.json").commit()
        var activity: ManifestActivity? = null
        ActivityScenario.launch(ManifestActivity::class.java).onActivity { activity = it }
        pump { activity!!.manifest != null }
        return activity!!
    }

    companion object {
        /** Runs main-looper work, letting background threads progress, until done() holds. */
        fun pump(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                if (System.currentTimeMillis() > end) throw AssertionError("timed out")
                // idleFor advances the looper's clock and runs delayed work that comes due, while
                // the sleep gives background threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
            // A final idle runs whatever the last step posted.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

package com.norvario.core

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.texts
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ContentServer

/**
 * Not part of the test suite: the README's start command. Starts the content stand-in on
 * stubs/data at the port that the manifest_url setting names, opens ManifestActivity as a user
 * does and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    // drives the home screen's Compose animations, as in the tests
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ContentServer(File("stubs/data"), 8089)
        try {
            var activity: ManifestActivity? = null
            ActivityScenario.launch(ManifestActivity::class.java).onActivity { activity = it }
            TestApp.pump(20_000) { texts(activity!!.findViewById(R.id.submenu_linear) ?: return@pump false).isNotEmpty() }
            println("Section 0: " + texts(activity!!.findViewById(R.id.section0_container)).joinToString(" | "))
            println("Home: " + texts(activity!!.findViewById(R.id.submenu_linear)).filter { it.isNotBlank() }.joinToString(" | "))
        } finally {
            server.stop()
        }
    }
}

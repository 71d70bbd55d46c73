/*
 * Starts the stub freight server from the seed file, launches MainActivity in an ActivityScenario
 * on a fixed phone-sized screen, and waits until a first screen has rendered. It then prints every
 * text in the semantics tree to standard output and draws the activity's decor view into a PNG.
 * The server starts before the launch so the activity's first requests can reach it. It is stopped
 * in the finally block whether the launch, the wait or the drawing succeeds.
 */
package com.jalvirio.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.jalvirio.driver.stubs.FreightStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's default includes skip it; .ci/run doesn't run it): the README's start.
 * Serves stubs/seed.json, launches MainActivity as Android would under Robolectric, the app's host
 * here, prints the first screen's text and writes it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = FreightStubServer(File("stubs/seed.json").readText()).apply { start() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The first screen is up once login's field or the shell's offers tab shows.
                compose.waitUntil(20_000) {
                    // If neither condition holds within 20 seconds, waitUntil throws and the run
                    // fails before anything is printed.
                    compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() ||
                        compose.onAllNodes(hasText("پیشنهادها")).fetchSemanticsNodes().isNotEmpty()
                }
                // The condition can hold while recomposition is still pending, so waiting for idle
                // lets the printed text and the picture come from a settled frame.
                compose.waitForIdle()
                println("---- first screen ----")
                // The unmerged tree is walked so texts inside merged buttons and rows are printed
                // one by one, not joined into their parent.
                printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                val png = File("target/first-screen.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size, which follows the screen
                    // qualifier on the class; the NATIVE graphics mode is what makes the draw
                    // produce actual pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("---- screenshot: ${png.absolutePath} ----")
            }
        } finally {
            server.stop()
        }
    }

    /**
     * Prints depth first, parent before children: the node's Text entries, then its editable text
     * only when it is not empty, then its content descriptions. Nodes with none of these print
     * nothing but are still descended into.
     */
    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}

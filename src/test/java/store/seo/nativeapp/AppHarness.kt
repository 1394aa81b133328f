package store.seo.nativeapp

import android.content.Intent
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import store.seo.backend.BackendStandIn

/** A phone-shaped desktop host, tall enough that the home screen shows whole. */
@OptIn(ExperimentalTestApi::class)
fun runApp(block: suspend DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(480, 2400) { block() }

/** Builds MainActivity as Android would, with an optional preview mode, and shows its content. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(mode: String = ""): MainActivity {
    val intent = Intent().putExtra(MainActivity.PREVIEW_MODE, mode)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    setContent { activity.content!!() }
    return activity
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    try { waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { println("TEXTS: " + shownTexts()); throw e }

/** Every text the screen shows, in tree order. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shownTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.savePicture(file: File) {
    file.parentFile.mkdirs()
    ImageIO.write(captureToImage().toAwtImage(), "png", file)
}

/** Starts the backend stand-in on a free loopback port and points the app's setting at it. */
fun startStandIn(): BackendStandIn = BackendStandIn().start().also { System.setProperty("seo.backend.url", it.url) }

/** Starts the live app against the stand-in and closes the store's popup. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openStore(): MainActivity {
    val activity = startApp()
    mainClock.advanceTimeBy(1_200)
    waitForText("Start shopping")
    onNodeWithText("Start shopping").performClick()
    waitForText("Royal Oud")
    return activity
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    val node = onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, text: String) {
    val field = onNode(hasSetTextAction() and hasText(label))
    runCatching { field.performScrollTo() }
    field.performTextClearance()
    field.performTextInput(text)
    waitForIdle()
}

/** Registers a new customer from the account tab, and waits until the account shows signed in. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.register(email: String, password: String = "secret-123") {
    click("Account")
    click("No account? Create one")
    type("Email", email)
    type("Password", password)
    click("Create account")
    waitForText("My addresses")
}

/** Saves name and phone in My details, which addresses and checkout take. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.saveDetails(name: String = "Mona Adel", phone: String = "01012345678") {
    type("Name", name)
    type("Phone", phone)
    click("Save my details")
    waitForText("Your details were saved.")
}

/** Fills the structured address fields that an address draft or the delivery sheet shows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.fillAddress(governorate: String, city: String, street: String) {
    click("Governorate")
    click(governorate)
    click("City / area")
    click(city)
    type("Street name", street)
    type("Building number", "7")
    type("Floor", "3")
}


/*
 * Drives MainActivity under Robolectric against a local HTTPS MockWebServer that plays the routing
 * endpoint, and checks which screen each of the server's answers leads to. Each test enqueues an
 * answer or shuts the server down, and may set AppLinkData.deferredLink, whose value
 * fetchDeferredAppLinkData hands to its caller. It then launches through the package's launch
 * intent, polls the main looper until the activity finishes, and reads the intent it started.
 * Answer "0" or a failed request opens StartGameActivity. A URL answer opens WebViewActivity with
 * its URL in extra_task_url, joined with the deferred link, or replaced by a saved URL when there
 * is no link. The frame helpers step the paused Choreographer so the Play button's pulse can be
 * sampled.
 */
package com.brivavik.bredest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ui.prefs.PreferenceStore
import com.facebook.applinks.AppLinkData
import com.squareup.okhttp.ConnectionPool
import com.squareup.okhttp.Protocol
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import javax.net.ssl.SSLContext

/** Runs the main looper for [ms] milliseconds, one 16 ms frame at a time. */
fun frames(ms: Long) {
    // Integer division drops the remainder: frames(1100) runs 68 frames, which is 1088 ms, and
    // frames(100) runs 6 frames, which is 96 ms.
    repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

/** The Play button pulses, and its listener starts the pulse again 2000 ms after it ended. */
fun assertPulsesInALoop(playBtn: View) {
    // After 1088 ms of frames, the button must be shrunk below full scale.
    frames(1100)
    assertTrue(playBtn.scaleY < 1f)
    frames(1000)
    // A further 992 ms brings it to about 2080 ms, and by then the pulse must have ended at
    // exactly scale 1.
    assertEquals(1f, playBtn.scaleY)
    // Another 2096 ms passes the 2000 ms restart delay, so a new pulse must be under way.
    frames(2100)
    assertTrue(playBtn.scaleY < 1f)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // With the Choreographer paused, animation frames advance only as the main looper's clock
        // is idled forward, which makes the pulse samples repeatable.
        ShadowChoreographer.setPaused(true)
        // the app asks https://api.example, which the test's hosts file points at this server
        server.useHttps(SSLContext.getDefault().socketFactory, false)
        server.setProtocols(listOf(Protocol.HTTP_1_1))
        // Port 443 is the default HTTPS port, so an https URL without a port reaches this server.
        server.start(443)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Otherwise idle connections to the shut server could be picked up by the next test's
        // request.
        ConnectionPool.getDefault().evictAll()
        // deferredLink is static, so a link set by one test would otherwise leak into the tests
        // after it.
        AppLinkData.deferredLink = null
    }

    /** Starts the app as the launcher does. */
    private fun launch(): MainActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // setup() moves the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Waits for MainActivity to open the screen that the server's answer names and finish. */
    private fun nextScreen(activity: Activity): Intent {
        // OkHttp answers on its own thread
        for (i in 0..1000) {
            // The loop stops as soon as the activity finishes, or else after 1001 passes of about
            // 10 ms each, roughly 10 s.
            if (activity.isFinishing) break
            // Runs whatever has been posted to the main thread since the last pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails when no answer was acted on within the wait.
        assertTrue(activity.isFinishing)
        // nextStartedActivity pops the oldest intent the activity started.
        return shadowOf(activity).nextStartedActivity
    }

    private fun route(answer: String, link: String? = null): Intent {
        // A null link leaves deferredLink null, so the fetch reports no link data.
        AppLinkData.deferredLink = link?.let { Uri.parse(it) }
        // Each route call launches a fresh activity that consumes exactly one enqueued answer.
        server.enqueue(MockResponse().setBody(answer))
        val activity = launch()
        return nextScreen(activity)
    }

    private fun Intent.webUrl(): String {
        // Fails unless the intent targets WebViewActivity, and then returns the URL it was handed.
        assertEquals(WebViewActivity::class.java.name, component!!.className)
        return getStringExtra("extra_task_url")!!
    }

    @Test
    fun launchScreenPulsesAndAnswerZeroOpensStartGame() {
        server.enqueue(MockResponse().setBody("0"))
        val activity = launch()
        val playBtn = activity.findViewById<View>(R.id.play_btn)
        // The loader image is on screen while the answer is awaited.
        assertTrue(activity.findViewById<View>(R.id.img_loader).isShown)
        assertFalse(activity.supportActionBar!!.isShowing)
        // takeRequest waits for the app's request and checks that it asked for /findo.php.
        assertEquals("/findo.php", server.takeRequest().path)
        assertEquals(StartGameActivity::class.java.name, nextScreen(activity).component!!.className)

        // The pulse keeps looping on the finished activity's button.
        assertPulsesInALoop(playBtn)
    }

    @Test
    fun deferredLinkIsJoinedToTheAnswer() {
        assertEquals("https://site.example/play?campaign=7",
            route("https://site.example/play", "app://campaign=7").webUrl())
        // a leading "?" is dropped, and "&" joins an answer that has a query already
        assertEquals("https://site.example/play?a=1&campaign=7",
            route("https://site.example/play?a=1", "app://?campaign=7").webUrl())
    }

    @Test
    fun withoutLinkTheSavedUrlOrElseTheAnswerOpens() {
        assertEquals("https://site.example/", route("https://site.example/").webUrl())
        // When there is no link, a saved URL takes the answer's place.
        PreferenceStore(context).saveUrl("https://site.example/last")
        assertEquals("https://site.example/last", route("https://site.example/").webUrl())
    }

    @Test
    fun failedRequestOpensStartGame() {
        // Shutting the server before launch makes the request fail, so there is no answer to route
        // by.
        server.shutdown()
        val activity = launch()
        assertEquals(StartGameActivity::class.java.name, nextScreen(activity).component!!.className)
    }

    @Test
    fun noNetworkShowsDialogAndRetryAsksAgain() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // A null active network makes the launch show the dialog instead of sending a request.
        connectivity.setActiveNetworkInfo(null)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Not cancelable, so neither back nor a tap outside closes it.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(0, server.requestCount)

        // Connectivity is restored and an answer is queued before Retry is pressed.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        server.enqueue(MockResponse().setBody("0"))
        frames(100)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames(100)
        assertFalse(dialog.isShowing)
        assertEquals(StartGameActivity::class.java.name, nextScreen(activity).component!!.className)
        // Exactly one request, the one sent after Retry, reached the server.
        assertEquals(1, server.requestCount)
    }
}

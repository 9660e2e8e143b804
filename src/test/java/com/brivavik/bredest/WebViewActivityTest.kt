/*
 * Exercises WebViewActivity under Robolectric, opening it with a URL in the extra_task_url extra.
 * The tests reach into the activity's webView, progressBar, urls and photoPath members and call
 * the WebView's clients by hand. They use the WebViewClient for page finish and link following,
 * and the WebChromeClient's onShowFileChooser for the page's file input. File chooser tests take
 * the chooser intent the activity started, feed a result back through receiveResult, and read what
 * the page's callback got through Answers. Other tests cover saving the last followed URL on stop,
 * back navigation, history across recreation and the runtime permission request.
 */
package com.brivavik.bredest

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.ui.prefs.PreferenceStore
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * The start URL, which the loading test expects the WebView to load unchanged.
     */
    private val url = "https://site.example/play?campaign=7"

    /** Opens the screen as ResponseHandler does. */
    private fun open(): ActivityController<WebViewActivity> =
        Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("extra_task_url", url)
        ).setup()

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** Collects what the page's file input is answered with. */
    private class Answers : ValueCallback<Array<Uri?>> {
        /**
         * One entry per callback call, so a test can check both that a callback was answered once
         * and what it got; a null answer is kept as a null entry.
         */
        val values = ArrayList<Array<Uri?>?>()
        override fun onReceiveValue(value: Array<Uri?>?) {
            values.add(value)
        }
    }

    private fun choose(activity: WebViewActivity, answers: Answers): Intent {
        // onShowFileChooser must return true; the chooser the activity then started for a result
        // is returned.
        assertTrue(activity.webView.webChromeClient!!.onShowFileChooser(activity.webView, answers, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * Reads the intents the chooser offers beside its main target, and the !! fails the test when
     * there are none.
     */
    private fun Intent.offered(): List<Intent> =
        getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }

    @Test
    fun loadsTheUrlAndHidesProgressWhenFinished() {
        val activity = open().get()
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(activity.supportActionBar!!.isShowing)
        // The progress bar stays visible until onPageFinished reaches the activity's
        // WebViewClient, and is gone after it.
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun followedUrlsAreRecordedAndTheLastIsSavedOnStop() {
        val controller = open()
        val activity = controller.get()
        val client = shadowOf(activity.webView).webViewClient
        // Returning false lets the WebView load each link itself, while the activity appends every
        // followed URL to urls in order.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://site.example/1"))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://site.example/2"))
        assertEquals(listOf("https://site.example/1", "https://site.example/2"), activity.urls)
        // Pausing and stopping makes the activity store the last entry of urls, here
        // site.example/2.
        controller.pause().stop()
        val pref = PreferenceStore(activity)
        // Reads straight from the preferences under the store's own key.
        assertEquals("https://site.example/2", pref.sharedPreferences.getString(pref.key, ""))
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val activity = open().get()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        // One goBack call while history exists, and the activity stays open.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        // With no history the count stays at 1, because back finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageStateSurvivesRecreation() {
        val controller = open()
        // After recreation, the WebView's current item must be this pushed entry, not the start
        // URL.
        shadowOf(controller.get().webView).pushEntryToHistory("https://site.example/2")
        val webView = controller.recreate().get().webView
        assertEquals("https://site.example/2", webView.copyBackForwardList().currentItem!!.url)
    }

    @Test
    fun permissionsAreRequestedWhenNotGranted() {
        // With none of the three permissions granted, opening the screen requests all of them
        // together under request code 1000.
        val request = shadowOf(open().get()).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toSet())
    }

    @Test
    fun fileChooserHandsTheGalleryPickToThePage() {
        val activity = open().get()
        val answers = Answers()
        val chooser = choose(activity, answers)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // With no camera app present, the gallery pick is the only extra intent offered.
        val gallery = chooser.offered().single()
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals("image/*", gallery.type)
        val image = Uri.parse("content://media/external/images/media/1")
        // A single pick comes back in the result's data and is handed on as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf<Uri?>(image), answers.values.single())
    }

    @Test
    fun fileChooserAnswersSeveralCancelAndReplacedCallbacks() {
        val activity = open().get()
        val first = Answers()
        choose(activity, first)
        val second = Answers()
        val pick = choose(activity, second)
        // Opening a second chooser answers the first callback once with null, and the second
        // callback takes its place.
        assertNull(first.values.single())

        // Several picks come back as ClipData items and reach the page in item order.
        val images = ClipData.newRawUri("", Uri.parse("content://media/1"))
        images.addItem(ClipData.Item(Uri.parse("content://media/2")))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = images })
        assertArrayEquals(arrayOf<Uri?>(Uri.parse("content://media/1"), Uri.parse("content://media/2")),
            second.values.single())

        val third = Answers()
        shadowOf(activity).receiveResult(choose(activity, third), Activity.RESULT_CANCELED, Intent())
        // A cancelled pick is answered with an empty array, not null.
        assertEquals(0, third.values.single()!!.size)
    }

    @Test
    fun cameraIsOfferedWhereACameraAppExistsAndItsPhotoHandedToThePage() {
        val activity = open().get()
        val camera = ComponentName("com.example.camera", "Camera")
        // Registering an activity that handles ACTION_IMAGE_CAPTURE in the default category makes
        // a camera resolvable, so a capture intent joins the offered ones.
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        val filter = IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera, filter)
        val answers = Answers()
        val chooser = choose(activity, answers)
        // photoPath is set when the chooser opens, and its file name is JPEG_, then eight digits,
        // an underscore, six digits, an underscore, further digits and .jpg.
        val photo = Uri.parse(activity.photoPath)
        assertTrue(photo.path!!, photo.path!!.matches(Regex("/.*/JPEG_\\d{8}_\\d{6}_\\d*\\.jpg")))
        val capture = chooser.offered().single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The capture intent's EXTRA_OUTPUT points at that same path.
        assertEquals(photo.path, capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path)
        // the camera answers with no data; its photo is at the path it was given
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        // The page receives the photoPath URI itself as the single element.
        assertArrayEquals(arrayOf<Uri?>(photo), answers.values.single())
    }
}

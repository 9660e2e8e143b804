/*
 * Shows a splash screen with a pulsing play button while it asks the Facebook SDK for deferred
 * app-link data, then starts a network request. onCreate creates the preference store, initializes
 * the SDK, starts a scale animation on the play button and registers a deferred-link callback.
 * That callback stores part of the link in linkParam when a link exists, and in both branches
 * calls fetchRemoteData. fetchRemoteData checks connectivity, then either enqueues a request
 * answered by ResponseHandler or posts ConnectionErrorDialog to the UI thread. The animator set is
 * kept in pulse so onDestroy can detach its listener and cancel it.
 */
package com.brivavik.bredest

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import app.ui.AnimationRestartListener
import app.ui.ConnectionErrorDialog
import app.ui.ResponseHandler
import app.ui.prefs.PreferenceStore
import androidx.appcompat.app.AppCompatActivity
import com.facebook.FacebookSdk
import com.facebook.applinks.AppLinkData
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

class MainActivity : AppCompatActivity() {

    var viewCache: HashMap<Int, View>? = null
    var pulse: AnimatorSet? = null


    lateinit var pref: PreferenceStore
    var linkParam: String = "0"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        pref = PreferenceStore(applicationContext)

        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()

        val set = AnimatorSet().apply {
            val firstAnim = ObjectAnimator.ofFloat(cachedView(R.id.play_btn) as ImageView, "scaleY", 0.8f).apply {
                duration = 200
            }
            val secondAnim = ObjectAnimator.ofFloat(cachedView(R.id.play_btn) as ImageView, "scaleY", 1f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            // One cycle squashes the button to 0.8 height in 200 ms and bounces it back to 1 in
            // 500 ms, after a 1000 ms delay, so 1700 ms per run.
            startDelay = 1000
            playSequentially(firstAnim, secondAnim)
            addListener(
                AnimationRestartListener(
                    this
                )
            )
        }
        (cachedView(R.id.img_loader) as ImageView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        pulse = set
        set.start()


        AppLinkData.fetchDeferredAppLinkData(this
        ) { pendingDynamicLinkData ->
            Log.d("deepLink", "On listener")
            if (pendingDynamicLinkData != null) {
                val deepLink = pendingDynamicLinkData.targetUri
                val chunks = deepLink.toString().split("//")
                linkParam = chunks[1]
                for (temp in chunks) {
                    Log.d("deepLink", temp)
                }
                fetchRemoteData(this)
            }
            else{
                fetchRemoteData(this)
            }

        }
    }

    companion object {
        /**
         * Needs the activity only for the system service and the UI thread; the dialog goes
         * through runOnUiThread, so it reaches the main thread whichever thread calls this.
         */
        @JvmStatic
        fun fetchRemoteData(activity: MainActivity) {
            val connectivityManager: ConnectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null, which counts as not connected.
            val connected = connectivityManager.activeNetworkInfo?.isConnected ?: false
            if (connected) {
                val httpClient = OkHttpClient()
                val request = Request.Builder()
                    .url("https://api.example/findo.php")
                    .build()
                httpClient.newCall(
                    request
                ).enqueue(
                    ResponseHandler(
                        activity
                    )
                )
            } else {
                activity.runOnUiThread(ConnectionErrorDialog(activity))
            }

        }
    }




    override fun onDestroy() {
        // The pulse's listener restarts it, so the listener goes before the set is stopped.
        pulse?.removeAllListeners()
        pulse?.cancel()
        super.onDestroy()
    }

    /**
     * Builds the map on first use and memoizes findViewById per id. An id that is not found stores
     * null, so later calls repeat the lookup and may still return null.
     */
    fun cachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        val view = viewCache!![id]

        if (view == null) {
            viewCache!![id] = findViewById(id)
        }

        return viewCache!![id]
    }
}

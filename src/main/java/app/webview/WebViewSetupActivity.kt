/*
 * Builds the WebView screen for WebViewActivity. It inflates the layout and fills the subclass's
 * webView, progressBar, urls and pref fields. It then configures the WebView, asks for camera and
 * storage permissions, and loads the URL passed in the extra_task_url extra. Because of the cast
 * to WebViewActivity, onCreate only works when the running instance is that class. The fields are
 * assigned before the clients are attached because UrlTrackingWebViewClient reads urls and
 * progressBar.
 */
package app.webview

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.brivavik.bredest.R
import com.brivavik.bredest.WebViewActivity
import app.ui.UrlTrackingWebViewClient
import app.ui.prefs.PreferenceStore
import java.util.ArrayList

abstract class WebViewSetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The view state is held by the concrete activity
        val activity = this as WebViewActivity

        activity.webView = findViewById(R.id.web_view)
        activity.progressBar = findViewById(R.id.progress_bar)

        activity.urls = ArrayList()

        activity.supportActionBar?.hide()

        activity.pref = PreferenceStore(activity.applicationContext)

        // Stays visible until UrlTrackingWebViewClient hides it in onPageFinished.
        activity.progressBar.visibility = View.VISIBLE
        activity.webView.settings.domStorageEnabled = true
        // A tiny initial scale leaves the fitting to the overview mode and wide viewport settings
        // applied below.
        activity.webView.setInitialScale(1)
        activity.webView.settings.setAppCacheEnabled(true)
        activity.webView.settings.setAllowFileAccess(true)
        activity.webView.settings.javaScriptEnabled = true
        // Hardware layers are used from KitKat on, software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            activity.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // setAcceptThirdPartyCookies and flush exist only from API 21, so they are skipped on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(activity.webView, true)
            cookieManager.flush()
            CookieManager.getInstance().setAcceptThirdPartyCookies(activity.webView, true)
        }

        activity.webView.settings.loadWithOverviewMode = true
        activity.webView.settings.useWideViewPort = true
        activity.webView.settings.javaScriptCanOpenWindowsAutomatically = true

        // FileChooserClient is an inner class of WebViewActivity, so it is created through the
        // activity instance.
        activity.webView.webChromeClient = activity.FileChooserClient()
        // No HTTP cache is used, so each page load goes to the network.
        activity.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        activity.webView.settings.domStorageEnabled = true
        activity.webView.settings.databaseEnabled = true

        // safeBrowsingEnabled is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.webView.settings.safeBrowsingEnabled = true
        }

        activity.webView.webViewClient = UrlTrackingWebViewClient(activity)

        // If any of the three permissions is missing, all three are requested together with
        // fileChooserRequestCode, so the answer arrives in onRequestPermissionsResult under that
        // code.
        val writePermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        val cameraPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)

        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (writePermission != PackageManager.PERMISSION_GRANTED
            || readPermission != PackageManager.PERMISSION_GRANTED
            || cameraPermission != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, permissions, activity.fileChooserRequestCode)
        }

        // Loads the URL handed over under extra_task_url, such as the one ResponseHandler builds.
        activity.webView.loadUrl(activity.intent.getStringExtra("extra_task_url"))
    }
}

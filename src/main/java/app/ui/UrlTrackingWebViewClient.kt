/*
 * Adds each navigation URL to the activity's urls list without blocking it, since returning false
 * lets the WebView load it, and hides the progress bar when a page finishes.
 */
package app.ui

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivavik.bredest.WebViewActivity

class UrlTrackingWebViewClient(private val activity: WebViewActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        activity.urls.add(url)
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.progressBar.visibility = View.GONE
    }
}

/*
 * Handles the result of an OkHttp request made for MainActivity and decides which screen replaces
 * it. A network failure, an unsuccessful status or a body of "0" opens StartGameActivity.
 * Otherwise WebViewActivity opens with a URL built from the body and the activity's linkParam, or
 * with a previously saved URL. Every path finishes MainActivity.
 */
package app.ui

import android.content.Intent
import android.util.Log
import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import com.brivavik.bredest.MainActivity
import com.brivavik.bredest.StartGameActivity
import com.brivavik.bredest.WebViewActivity
import java.io.IOException

class ResponseHandler(private val activity: MainActivity) : Callback {
    override fun onFailure(request: Request?, e: IOException?) {
        // OkHttp delivers callbacks on its own worker threads, so navigation here is posted to the
        // UI thread.
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, StartGameActivity::class.java))
            activity.finish()
        }
    }

    override fun onResponse(response: Response) {
        // string() consumes the body, so it is read once and the value is reused for both the
        // check and the URL.
        val body = response.body().string()
        Log.d("data", body)

        if (body == "0" || !response.isSuccessful) {
            activity.startActivity(Intent(activity, StartGameActivity::class.java))
            activity.finish()
        } else {
            if (activity.linkParam != "0") {
                // A leading ? is dropped so the parameter can follow either ? or &; for example,
                // body "p?a=1" with linkParam "?b=2" gives "p?a=1&b=2".
                if (activity.linkParam.startsWith("?")) {
                    activity.linkParam = activity.linkParam.substring(1)
                }
                val sendUrl = if (body.indexOf("?") >= 0) {
                    "$body&" + activity.linkParam
                } else {
                    "$body?" + activity.linkParam
                }
                activity.startActivity(
                    Intent(activity, WebViewActivity::class.java)
                        .putExtra("extra_task_url", sendUrl)
                )
                activity.finish()
            } else {
                // With no link parameter, a URL stored in preferences under pref.key takes
                // precedence over the fresh body; the empty default means nothing was saved.
                val savedUrl = activity.pref.sharedPreferences.getString(activity.pref.key, "")
                if (savedUrl != "") {
                    activity.startActivity(
                        Intent(activity, WebViewActivity::class.java)
                            .putExtra("extra_task_url", savedUrl)
                    )
                    activity.finish()
                } else {
                    activity.startActivity(
                        Intent(activity, WebViewActivity::class.java)
                            .putExtra("extra_task_url", body)
                    )
                    activity.finish()
                }
            }
        }
    }
}

// Stand-in for the ad SDK's AppLinkData, which is not rebuilt here: the deferred link is the one
// a caller set on deferredLink beforehand, or none.
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData(val targetUri: Uri?) {

    fun interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        @JvmStatic
        var deferredLink: Uri? = null

        @JvmStatic
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            completionHandler.onDeferredAppLinkDataFetched(deferredLink?.let { AppLinkData(it) })
        }
    }
}

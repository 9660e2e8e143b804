/*
 * Stores one URL string in the private "prefs" shared preferences under the key held in key,
 * written asynchronously by saveUrl.
 */
package app.ui.prefs

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    val key = "saved_url"

    fun saveUrl(url: String) {
        sharedPreferences.edit().putString(key, url).apply()
    }
}

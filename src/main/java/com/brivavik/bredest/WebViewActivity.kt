/*
 * Hosts a WebView on top of WebViewSetupActivity and keeps its history, saved state and
 * pause/resume in step with the activity. Back walks web history first. The WebView's own bundle
 * is saved under "webViewState", and onStop and onDestroy store the last entry of urls through
 * PreferenceStore. FileChooserClient answers page file inputs by keeping the page's callback in
 * filePathCallback and launching an image chooser. onActivityResult turns the returned intent, or
 * the camera photo path, into URIs, hands them to that callback and then clears it.
 */
package com.brivavik.bredest

import android.annotation.TargetApi
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import app.ui.prefs.PreferenceStore
import app.webview.WebViewSetupActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebViewActivity : WebViewSetupActivity() {

    lateinit var webView: WebView
    lateinit var pref: PreferenceStore
    /**
     * webView, pref and urls are lateinit and are not assigned in this class, so they must be set
     * before any lifecycle method here runs. Only the last URL is persisted.
     */
    lateinit var urls: ArrayList<String>

    var viewCache: HashMap<Int, View>? = null


    /**
     * Back moves through web history first. The activity's own Back runs only when the WebView has
     * no page to go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Puts back the WebView history that onSaveInstanceState wrote; if the key is absent, the
     * WebView keeps its current state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        val state = savedInstanceState as Bundle
        state.getBundle("webViewState")?.let { webView.restoreState(it) }
        super.onRestoreInstanceState(state)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewState = Bundle()
        webView.saveState(webViewState)
        outState.putBundle("webViewState", webViewState)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }


    override fun onStop() {
        // The list's last URL is written on both stop and destroy. An empty list writes nothing, so a
        // previously stored URL stays.
        if (urls.isNotEmpty()) {
            pref.saveUrl(urls.last())
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (urls.isNotEmpty()) {
            pref.saveUrl(urls.last())
        }
        super.onDestroy()
    }



    lateinit var progressBar: ProgressBar
    /**
     * Writes into the activity's filePathCallback and photoPath, the same fields that
     * onActivityResult reads when the chooser returns.
     */
    inner class FileChooserClient : WebChromeClient() {


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri?>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            var photoFile: File? = null

            // A chooser that is still pending is answered with null, which WebView treats as
            // cancelled, before the new callback replaces it.
            this@WebViewActivity.filePathCallback?.onReceiveValue(null);
            this@WebViewActivity.filePathCallback = filePathCallback;

            Log.e("FileCooserParams => ", filePathCallback.toString())

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera option is offered only when some app handles image capture and the temp
            // file was created. Its output goes to that file, and photoPath keeps "file:" plus the
            // absolute path for onActivityResult.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                try {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", photoPath)

                } catch (ex: IOException) {
                    Log.e("aga", "Unable to create Image File", ex)
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    photoPath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                    )
                }
            }
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            i.type = "image/*"

            val Gallery = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            Gallery.type = "image/*"

            // The main target is a multi-select, openable image picker, with gallery pick and
            // camera capture added as extra choices. Returning true tells WebView that the
            // callback will be answered later.
            val chooserIntent = Intent.createChooser(i, "Select Image")
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                if (photoFile != null) arrayOf(Gallery, takePictureIntent) else arrayOf(Gallery)
            )
            startActivityForResult(chooserIntent, 1)
            return true
        }
    }

    var filePathCallback: ValueCallback<Array<Uri?>>? = null
    var photoPath: String? = null
    val fileChooserRequestCode = 1000

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // With neither a result intent nor a camera photo path there is nothing to build, so the
        // method returns before touching filePathCallback.
        if (intent == null && photoPath == null) return
        var clipData: ClipData?
        try {
            clipData = intent?.clipData
        } catch (e: Exception) {
            Log.e("Error!", e.localizedMessage)
            clipData = null
        }
        // Picking three images gives clipData with 3 items, so results gets 3 slots that the loop
        // fills from the item URIs.
        val callbackSize = clipData?.itemCount ?: 0
        var results: Array<Uri?> = arrayOfNulls(callbackSize)
        // Only RESULT_OK fills in URIs; a result without data is the camera's photo at photoPath.
        // Otherwise the callback gets the preallocated array, all nulls, or empty when callbackSize is 0.
        if (resultCode == Activity.RESULT_OK) {
            if (intent?.clipData == null) {
                // A single result uses the intent's data string, or photoPath when the camera
                // returned no data, so a capture yields the file: URI of the temp image.
                results = arrayOf<Uri?>(Uri.parse(intent?.dataString ?: photoPath))
            } else if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val item: ClipData.Item = clipData.getItemAt(i)
                    results[i] = item.uri
                }
            }
        }
        // Clearing the field after the call means each callback receives at most one answer.
        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. createTempFile adds characters after
     * the timestamp prefix so the names stay distinct, and an IOException reaches the caller,
     * which then leaves the camera out.
     */
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        val imageFile = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
        return imageFile
    }


    /**
     * Same memoized lookup as the other screens: a missing id stores null and is looked up again
     * on the next call.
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

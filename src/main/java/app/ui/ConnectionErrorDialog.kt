/*
 * Runnable that shows a dialog with no cancel option, asking the user to check their connection;
 * pressing Retry closes it and calls MainActivity.fetchRemoteData again.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import com.brivavik.bredest.MainActivity

class ConnectionErrorDialog(private val activity: MainActivity) : Runnable {
    override fun run() {
        val builder1 = AlertDialog.Builder(activity)
        builder1.setMessage("Check your internet connection!")
        builder1.setCancelable(false)
        builder1.setPositiveButton("Retry") { dialog, _ ->
            dialog.cancel()
            MainActivity.fetchRemoteData(activity)
        }
        val alertDialog: AlertDialog = builder1.create()
        alertDialog.show()
    }
}

/*
 * Click listener that copies fixed text to the clipboard under a label, then shows the given
 * message as a long toast.
 */
package app.base

import android.content.Context
import android.view.View
import android.widget.Toast
import app.util.copyTextToClipboard

class CopyClickListener(private val context: Context, private val copyLabel: String, private val copyText: String, private val toastMessage: String) : View.OnClickListener {

    override fun onClick(v: View) {
        copyTextToClipboard(context, copyLabel, copyText)
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show()
    }
}

/*
 * Logs the outcome of an asynchronous OkHttp call: a failure adds the exception message to the
 * caller's bundle and logs IMPRESS_LINK_FAIL, and a response adds the status code and logs
 * IMPRESS_LINK.
 */
package app.network.loyalty

import android.content.Context
import android.os.Bundle
import app.util.logEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ImpressionLinkCallback(val context: Context, val bundle: Bundle) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        bundle.putString("ERROR",e.message)//error message

        context.logEvent("IMPRESS_LINK_FAIL",bundle)
    }

    override fun onResponse(call: Call, response: Response) {

        bundle.putInt("CODE",response.code)//status code
        bundle.putString("BODY",response.body.toString())//body

        context.logEvent("IMPRESS_LINK",bundle)
        // Closes the body so the connection is released.
        response.body?.close()
    }
}

package app.analytics

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import app.util.logEvent
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder
import com.amazonaws.regions.Regions
import java.lang.ref.WeakReference

/**
 * simple firehose logger
 */
internal object KinesisLogger {

    lateinit var contextRef: WeakReference<Context>
    var recorder: KinesisFirehoseRecorder? = null
    var streamName: String = ""
    var userId: String? = null
    private var identityPool: String? = null
    var region = Regions.US_WEST_2
    var pendingEvents: MutableList<Event?>? = arrayListOf()
    var pendingFlushed = false
    private var enabled = false

    /**
     * bundleToJson writes numbers bare and everything else as a quoted string, escaping only double
     * quotes: key n with 3 gives "n": 3, and key s with Al gives "s": "Al". A null value becomes
     * the quoted text null.
     */
    internal class Event(val name: String? = "", val params: Bundle? = Bundle(), val user: Bundle? = Bundle()) {
        fun bundleToJson(bundle: Bundle): String {
            return bundle.keySet().joinToString(", ", "{", "}") { key ->
                val value = bundle.get(key)
                when (value) {
                    is Number -> "\"$key\": $value"
                    else -> "\"$key\": \"${value.toString().replace("\"", "\\\"")}\""
                }
            }
        }
    }

    internal class SubmitAllTask : AsyncTask<Void, Void, String>() {

        /**
         * Uploads stored records off the main thread. A null recorder does nothing. A client error
         * is logged as SUBMIT_ALL_EXCEPTION instead of propagating, and it is dropped if the
         * context was collected.
         */
        override fun doInBackground(vararg params: Void?): String {
            try {
                recorder?.apply {
                    submitAllRecords()
                }
            } catch (e: AmazonClientException) {
                val params = Bundle()
                params.putString("exception", e.toString())
                contextRef.get()?.let { context ->
                    context.logEvent("SUBMIT_ALL_EXCEPTION", params)
                }
            }
            return "Done"
        }
    }

}

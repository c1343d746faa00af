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

    private lateinit var appContext: WeakReference<Context>
    private var recorder: KinesisFirehoseRecorder? = null
    private var streamName: String? = null
    private var identityPool: String? = null
    private var region = Regions.US_WEST_2
    private val pendingEvents: MutableList<Entry> = arrayListOf()
    private var enabled = false

    /**
     * toJson writes numbers bare and everything else as a quoted string, escaping only double
     * quotes: key n with 3 gives "n": 3, and key s with Al gives "s": "Al". A null value becomes
     * the quoted text null.
     */
    internal class Entry(val name: String? = "", val data: Bundle? = Bundle(), val extras: Bundle? = Bundle()) {
        fun toJson(bundle: Bundle): String {
            return bundle.keySet().joinToString(", ", "{", "}") { key ->
                val unsafe = bundle.get(key)
                when (unsafe) {
                    is Number -> "\"$key\": $unsafe"
                    else -> "\"$key\": \"${unsafe.toString().replace("\"", "\\\"")}\""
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
                appContext.get()?.let { context ->
                    logEvent(context, "SUBMIT_ALL_EXCEPTION", params)
                }
            }
            return "Done"
        }
    }

}

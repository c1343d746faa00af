// Stand-in for com.amazonaws:aws-android-sdk-kinesis (not served). It keeps each saved record as a
// file in the given directory and, on submitAllRecords, posts them to the analytics endpoint of the
// SDK's servers (system property telvolio.api.url, as for the other APIs), deleting the records
// that were accepted. The credentials provider is kept but not used: no sign-in service is rebuilt.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder

import com.amazonaws.AmazonClientException
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Regions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The region is kept but never read, so records go to the one configured URL, while the library's
 * recorder sends to Firehose in that region.
 */
open class KinesisFirehoseRecorder(
    directory: File,
    val region: Regions,
    val credentialsProvider: AWSCredentialsProvider,
    val config: KinesisRecorderConfig
) {
    private val recordsDir = File(directory, "kinesis_firehose_records").apply { mkdirs() }
    private var sequence = 0L

    @Synchronized
    fun saveRecord(data: String, streamName: String) {
        val record = JSONObject().put("stream", streamName).put("data", data)
        File(recordsDir, "%019d-%06d".format(System.currentTimeMillis(), sequence++)).writeText(record.toString())
    }

    @Synchronized
    fun submitAllRecords() {
        val files = recordsDir.listFiles().orEmpty().sortedBy { it.name }
        if (files.isEmpty()) return
        val records = JSONArray()
        files.forEach { records.put(JSONObject(it.readText())) }
        val base = System.getProperty("telvolio.api.url", "https://api.example/")
        try {
            val connection = URL(base + "analytics").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("content-type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("records", records).toString().toByteArray()) }
            if (connection.responseCode / 100 != 2) throw AmazonClientException("Submit failed: HTTP ${connection.responseCode}")
            files.forEach { it.delete() }
        } catch (e: java.io.IOException) {
            throw AmazonClientException("Submit failed", e)
        }
    }
}

/*
 * Firehose recorder that keeps records in the given directory for the given region and
 * credentials, using a default KinesisRecorderConfig.
 */
package app.analytics

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig
import com.amazonaws.regions.Regions
import java.io.File

class FileRecorder(directory: File, region: Regions, credentialsProvider: AWSCredentialsProvider) : KinesisFirehoseRecorder(directory, region, credentialsProvider, KinesisRecorderConfig())

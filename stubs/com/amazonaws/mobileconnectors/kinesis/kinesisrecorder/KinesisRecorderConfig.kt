// Stand-in for com.amazonaws:aws-android-sdk-kinesis (not served): the recorder's settings, which
// this SDK leaves at their defaults.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder

/**
 * Empty here, while the library's config holds settings such as the maximum storage size.
 */
class KinesisRecorderConfig

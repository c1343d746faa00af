/*
 * Action that submits all stored Firehose records on a background AsyncTask.
 */
package app.analytics

object SubmitAllAction : () -> Unit {

    override fun invoke() {
        KinesisLogger.SubmitAllTask().execute()
    }

}

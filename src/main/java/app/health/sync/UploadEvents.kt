/*
 * The events UploadWorker posts through AndroidUtils.post; each one is merged into the "bf_upload"
 * record that uploadStatus and uploadCancel read.
 */
package app.health.sync

import sync.UIJobState

/** A new state; payload is the uploadId (RUNNING), the jobId (COMPRESSING), the plan (SUCCEEDED) or the message (FAILED). */
class JobStateUpdate(val state: UIJobState, val payload: Any? = null)

/** Bytes sent so far, the percentage and the speed in Mbit/s (null until it can be measured). */
class TransferProgressUpdate(val sent: Long, val pct: Int, val bitsPerSecond: Double?)

/** The compression job's progress in percent. */
class PercentUpdate(val progress: Int)

enum class MainThreadAction {
    /** A new run starts: the error of an earlier run no longer stands. */
    CLEAR_SUSPENSION,
}

/*
 * The states of a media upload, with the string the "bf_upload" record keeps for each.
 */
package sync

enum class UIJobState(val value: String) {
    RUNNING("uploading"),
    COMPRESSING("compressing"),
    SUCCEEDED("done"),
    FAILED("error"),
}
